// Stand-in for the host server's throttleable transport: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.inputs.transports;

/**
 * A transport that pauses reading while the host asks it to (when its buffers are full): the
 * host calls setThrottled, the transport checks isThrottled and waits in blockUntilUnthrottled.
 */
public abstract class ThrottleableTransport2 implements Transport {
    private final Object lock = new Object();
    private volatile boolean throttled;

    public boolean isThrottled() {
        return throttled;
    }

    public void setThrottled(boolean throttled) {
        synchronized (lock) {
            this.throttled = throttled;
            lock.notifyAll();
        }
    }

    public void blockUntilUnthrottled() {
        synchronized (lock) {
            while (throttled) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
