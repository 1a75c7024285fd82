package org.zennoren.plugins.archive.uid;

/**
 * Clock interface so we can easily mock time.
 */
public interface Clock {
    /**
     * Get the current system time in millis.
     * @return system time millis.
     */
    long getCurrentMillis();

    /**
     * Tick the clock if it's a Mock clock.
     */
    void tick();
}
