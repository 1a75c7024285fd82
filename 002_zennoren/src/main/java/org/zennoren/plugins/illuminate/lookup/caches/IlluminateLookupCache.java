/*
 * Wraps a Guava cache built from the config's size and expiry settings and implements the lookup
 * cache contract around it. get serves a hit from the cache; otherwise it calls the loader and
 * stores the result only if it is non-null and error-free. purge empties the whole cache, and
 * dataAdapterId returns the adapter id held in the config.
 */
package org.zennoren.plugins.illuminate.lookup.caches;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.lookup.LookupCache;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupResult;

/**
 * The in-memory cache of an Illuminate lookup table. It belongs to the data adapter that its config
 * names, so the entries of one adapter can be dropped when that adapter's overrides change. Results
 * with an error are not kept.
 */
public class IlluminateLookupCache extends LookupCache {
    public static final String NAME = "illuminate_cache";

    private final Config config;
    private final Cache<Object, LookupResult> cache;

    @Inject
    public IlluminateLookupCache(@Assisted("id") String id,
                                 @Assisted("name") String name,
                                 @Assisted LookupCacheConfiguration config) {
        super(id, name, config);
        // The cast assumes the factory passed this class's Config; any other configuration type
        // throws ClassCastException.
        this.config = (Config) config;
        final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        // Each limit is set only when positive, so 0 means none, and an expiry also needs its
        // unit. For example, an access expiry of 10 with a null unit leaves entries without access
        // expiry.
        if (this.config.maxSize() > 0) {
            builder.maximumSize(this.config.maxSize());
        }
        if (this.config.expireAfterAccess() > 0 && this.config.expireAfterAccessUnit() != null) {
            builder.expireAfterAccess(this.config.expireAfterAccess(), this.config.expireAfterAccessUnit());
        }
        if (this.config.expireAfterWrite() > 0 && this.config.expireAfterWriteUnit() != null) {
            builder.expireAfterWrite(this.config.expireAfterWrite(), this.config.expireAfterWriteUnit());
        }
        this.cache = builder.build();
    }

    /** The id of the data adapter whose results this cache keeps. */
    public String dataAdapterId() {
        return config.dataAdapterId();
    }

    @Override
    public LookupResult get(Object key, Callable<LookupResult> loader) {
        final LookupResult cached = cache.getIfPresent(key);
        if (cached != null) {
            return cached;
        }
        try {
            final LookupResult loaded = loader.call();
            // A null or error result is still returned to the caller but is not stored, so the
            // next lookup of that key calls the loader again.
            if (loaded != null && !loaded.hasError()) {
                cache.put(key, loaded);
            }
            return loaded;
        } catch (Exception e) {
            // A loader exception becomes an error result that is neither rethrown nor stored, and
            // the exception's details are dropped.
            return LookupResult.withError();
        }
    }

    @Override
    public void purge() {
        // Clears every entry at once.
        cache.invalidateAll();
    }

    public interface Factory extends LookupCache.Factory<IlluminateLookupCache> {
        @Override
        IlluminateLookupCache create(@Assisted("id") String id, @Assisted("name") String name, LookupCacheConfiguration configuration);
    }

    /** Size limit and expiry (0 for none) of the cache, and the data adapter it belongs to. */
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("data_adapter_id") String dataAdapterId,
                         @JsonProperty("max_size") int maxSize,
                         @JsonProperty("expire_after_access") long expireAfterAccess,
                         @JsonProperty("expire_after_access_unit") TimeUnit expireAfterAccessUnit,
                         @JsonProperty("expire_after_write") long expireAfterWrite,
                         @JsonProperty("expire_after_write_unit") TimeUnit expireAfterWriteUnit) implements LookupCacheConfiguration {
    }
}
