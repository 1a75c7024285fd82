package org.zennoren.plugins.archive.uid;

/**
 * Default system clock to get system time millis.
 */
public class SystemClock implements Clock {
    @Override
    public long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Does nothing; only real time advances this clock.
     */
    @Override
    public void tick() {
        // no-op
    }
}
