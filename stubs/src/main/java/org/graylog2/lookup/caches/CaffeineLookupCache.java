// Stand-in for the host server's in-memory lookup cache: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.caches;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;

import java.util.concurrent.TimeUnit;

/** The host's in-memory cache type; here only its configuration is used. */
public final class CaffeineLookupCache {
    public static final String NAME = "guava_cache";

    private CaffeineLookupCache() {
    }

    /** Size limit and expiry (0 for none) of the cache. */
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("max_size") int maxSize,
                         @JsonProperty("expire_after_access") long expireAfterAccess,
                         @JsonProperty("expire_after_access_unit") TimeUnit expireAfterAccessUnit,
                         @JsonProperty("expire_after_write") long expireAfterWrite,
                         @JsonProperty("expire_after_write_unit") TimeUnit expireAfterWriteUnit) implements LookupCacheConfiguration {
    }
}
