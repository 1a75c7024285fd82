package org.zennoren.plugins.illuminate.processing;

import com.google.inject.Injector;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.caches.IlluminateLookupCache;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.caches.CaffeineLookupCache;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.plugin.lookup.LookupCacheConfiguration;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

/**
 * Makes the lookup table service that Illuminate processing uses: a service of its own over the
 * stored lookup tables, started and stopped with the processing configuration. It also converts the
 * lookup entities of a bundle to their Illuminate forms: host CSV adapters read their file from the
 * bundle, and in-memory caches belong to one adapter.
 */
@Singleton
public class IlluminateLookupTableServiceFactory {

    private final DBLookupTableService dbLookupTableService;
    private final DBDataAdapterService dbDataAdapterService;
    private final Injector injector;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public IlluminateLookupTableServiceFactory(DBLookupTableService dbLookupTableService,
                                               DBDataAdapterService dbDataAdapterService,
                                               Injector injector,
                                               ClusterEventBus clusterEventBus) {
        this.dbLookupTableService = dbLookupTableService;
        this.dbDataAdapterService = dbDataAdapterService;
        this.injector = injector;
        this.clusterEventBus = clusterEventBus;
    }

    /** A new, not yet started service. */
    public LookupTableService create() {
        return new LookupTableService(dbLookupTableService, dbDataAdapterService, injector, clusterEventBus);
    }

    public static boolean isCsvAdapter(DataAdapterDto dataAdapter) {
        return dataAdapter.config() instanceof CSVFileDataAdapter.Config;
    }

    public static boolean isIlluminateCsvAdapter(DataAdapterDto dataAdapter) {
        return dataAdapter.config() instanceof IlluminateCSVFileDataAdapter.Config;
    }

    /**
     * The Illuminate CSV form of a host CSV adapter config: the same file (its path is the file's
     * name within the bundle), columns and flags; overrides come from the default provider.
     */
    public static LookupDataAdapterConfiguration remapCSVAdapterConfig(CSVFileDataAdapter.Config config) {
        return IlluminateCSVFileDataAdapter.Config.builder()
                .type(IlluminateCSVFileDataAdapter.NAME)
                .path(config.path())
                .separator(config.separator())
                .quoteChar(config.quotechar())
                .keyColumn(config.keyColumn())
                .valueColumn(config.valueColumn())
                .checkInterval(config.checkInterval())
                .caseInsensitiveLookup(config.caseInsensitiveLookup())
                .cidrLookup(config.cidrLookup())
                .build();
    }

    /** The Illuminate cache form of an in-memory cache config, tied to the saved adapter. */
    public static LookupCacheConfiguration convertCacheConfig(CaffeineLookupCache.Config config, String adapterId) {
        return new IlluminateLookupCache.Config(IlluminateLookupCache.NAME,
                adapterId,
                config.maxSize(),
                config.expireAfterAccess(),
                config.expireAfterAccessUnit(),
                config.expireAfterWrite(),
                config.expireAfterWriteUnit());
    }
}
