// Stand-in for the host server's lookup cache: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

import com.google.inject.assistedinject.Assisted;

import java.util.concurrent.Callable;

/** Keeps the results of a lookup table's data adapter; a miss is loaded through the given loader. */
public abstract class LookupCache {
    private final String id;
    private final String name;
    private final LookupCacheConfiguration config;

    protected LookupCache(String id, String name, LookupCacheConfiguration config) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public LookupCacheConfiguration getConfig() {
        return config;
    }

    /** The cached result of the key, loaded and kept when missing. */
    public abstract LookupResult get(Object key, Callable<LookupResult> loader);

    /** Drops every kept result. */
    public abstract void purge();

    public interface Factory<T extends LookupCache> {
        T create(@Assisted("id") String id, @Assisted("name") String name, LookupCacheConfiguration configuration);
    }
}
