/*
 * Streams every lookup entity mapping and loads the cache each one names. When that cache still
 * has the in-memory cache config, it is saved again with the same id, title, description, name and
 * scope. Its new config is built from the old one plus the mapping's data adapter id. The ids of
 * the saved caches are gathered and handed to the cache service's bulk-update hook after all
 * mappings are done.
 */
package org.zennoren.plugins.illuminate.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.zennoren.plugins.illuminate.lookup.DBLookupEntityMappingService;
import org.zennoren.plugins.illuminate.lookup.LookupEntityMapping;
import org.zennoren.plugins.illuminate.processing.IlluminateLookupTableServiceFactory;
import org.graylog2.lookup.caches.CaffeineLookupCache;
import org.graylog2.lookup.db.DBCacheService;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The stored caches of Illuminate lookup tables were in-memory caches of the host's type. This
 * turns each into an Illuminate cache tied to the data adapter of its table. Caches of another type
 * are left as they are, so running it again changes nothing.
 */
public class V20250123182500_ConvertIlluminateCaches extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250123182500_ConvertIlluminateCaches.class);

    private final DBLookupEntityMappingService mappingService;
    private final DBCacheService dbCacheService;

    @Inject
    public V20250123182500_ConvertIlluminateCaches(DBLookupEntityMappingService mappingService, DBCacheService dbCacheService) {
        this.mappingService = mappingService;
        this.dbCacheService = dbCacheService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-01-23T18:25:00Z");
    }

    @Override
    public void upgrade() {
        // A set, so a cache id counts once in the logged total even if several mappings name the
        // same cache.
        final Set<String> converted = new HashSet<>();
        try (Stream<LookupEntityMapping> mappings = mappingService.streamAll()) {
            // A mapping whose cache no longer exists gives an empty optional and is skipped.
            mappings.forEach(mapping -> dbCacheService.get(mapping.cacheObjectId()).ifPresent(cache -> {
                // Only in-memory configs match, so caches of any other type, including ones
                // already converted, are left untouched.
                if (cache.config() instanceof CaffeineLookupCache.Config config) {
                    dbCacheService.save(CacheDto.builder()
                            .id(cache.id())
                            .title(cache.title())
                            .description(cache.description())
                            .name(cache.name())
                            .config(IlluminateLookupTableServiceFactory.convertCacheConfig(config, mapping.dataAdapterObjectId()))
                            .scope(cache.scope())
                            .build());
                    converted.add(cache.id());
                }
            }));
        }
        if (!converted.isEmpty()) {
            LOG.info("Converted {} caches of Illuminate lookup tables", converted.size());
        }
        // Called even when nothing was converted, in which case it gets an empty set.
        dbCacheService.postBulkUpdate(converted);
    }
}
