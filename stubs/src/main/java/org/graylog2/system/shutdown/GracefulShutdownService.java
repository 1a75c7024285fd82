// Stand-in for the host server's shutdown hooks: the server that loads the plug-ins is not part of this project.
package org.graylog2.system.shutdown;

import jakarta.inject.Singleton;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Runs the registered hooks once when the host shuts down. */
@Singleton
public class GracefulShutdownService {
    private static final Logger LOG = LoggerFactory.getLogger(GracefulShutdownService.class);

    private final Set<GracefulShutdownHook> hooks = ConcurrentHashMap.newKeySet();
    private volatile boolean shuttingDown;

    public void register(GracefulShutdownHook hook) {
        if (shuttingDown) {
            throw new IllegalStateException("Couldn't register shutdown hook: the host is shutting down");
        }
        hooks.add(hook);
    }

    public void unregister(GracefulShutdownHook hook) {
        if (shuttingDown) {
            throw new IllegalStateException("Couldn't unregister shutdown hook: the host is shutting down");
        }
        hooks.remove(hook);
    }

    /** Runs every hook; a failing one does not stop the others. */
    public void shutdown() {
        shuttingDown = true;
        for (GracefulShutdownHook hook : hooks) {
            try {
                hook.doGracefulShutdown();
            } catch (Exception e) {
                LOG.error("Shutdown hook {} failed", hook, e);
            }
        }
        hooks.clear();
    }
}
