// Stand-in for the host server's lookup cache purge: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

/** Purges the cache entries of the lookup tables that use one data adapter. */
public interface LookupCachePurge {
    void purgeAll();

    void purgeKey(Object key);
}
