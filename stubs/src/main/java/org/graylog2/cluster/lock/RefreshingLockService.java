// Stand-in for the host server's refreshing cluster lock: the server that loads the plug-ins is not part of this project.
package org.graylog2.cluster.lock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Holds cluster-wide locks on resources until it is closed. The host example is one node, so the
 * locks live in a map that all lock services of the host share.
 */
public class RefreshingLockService implements AutoCloseable {
    private final ConcurrentMap<String, String> locks;
    private final Set<String> held = new HashSet<>();

    public RefreshingLockService(ConcurrentMap<String, String> locks) {
        this.locks = locks;
    }

    /** Takes the lock on the resource for the given holder, or fails when someone else holds it. */
    public synchronized void acquireAndKeepLock(String resource, String lockContext) throws AlreadyLockedException {
        if (held.contains(resource)) {
            return;
        }
        final String holder = locks.putIfAbsent(resource, lockContext);
        if (holder != null && !holder.equals(lockContext)) {
            throw new AlreadyLockedException("Resource <" + resource + "> is already locked");
        }
        held.add(resource);
    }

    /** Releases every lock this service took. */
    @Override
    public synchronized void close() {
        held.forEach(locks::remove);
        held.clear();
    }

    public interface Factory {
        RefreshingLockService create();
    }
}
