/*
 * Serves the cluster-wide failure handler settings through a single-entry cache that expires a
 * configured time after each load, so frequent reads do not hit cluster config storage every time.
 * If a load throws, it falls back to the last value it stored, or the defaults on a first fetch.
 * update writes the new value, drops the cache entry and reads again, so the returned value
 * reflects what the store now returns.
 */
package org.zennoren.plugins.failure.config;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.zennoren.plugins.failure.EnterpriseFailureHandlerModuleConfig;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EnterpriseFailureHandlerConfigService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ClusterConfigService configService;
    private final LoadingCache<Class<EnterpriseFailureHandlerConfig>, EnterpriseFailureHandlerConfig> configCache;
    /**
     * Shared across loads: the success path overwrites it, and the failure path reuses it.
     */
    private final AtomicReference<EnterpriseFailureHandlerConfig> lastFetchedConfig = new AtomicReference<>();

    @Inject
    public EnterpriseFailureHandlerConfigService(ClusterConfigService configService,
                                                 EnterpriseFailureHandlerModuleConfig moduleConfig) {
        this.configService = configService;
        this.configCache = CacheBuilder
                .newBuilder()
                .expireAfterWrite(moduleConfig.getConfigCacheTll())
                .build(new CacheLoader<>() {
                    @Override
                    public EnterpriseFailureHandlerConfig load(@Nonnull Class<EnterpriseFailureHandlerConfig> configClass) {
                        try {
                            // getOrDefault yields DEFAULT_CONFIG when nothing is stored; the
                            // updater ignores prev and just records the fresh value for later
                            // fallback.
                            return lastFetchedConfig.updateAndGet(prev -> configService.getOrDefault(configClass, EnterpriseFailureHandlerConfig.DEFAULT_CONFIG));
                        } catch (Exception e) {
                            logger.warn("Failed to read configuration. Using previously fetched value (or defaults if fetching for the first time) as a fallback!");
                            return lastFetchedConfig.updateAndGet(prev -> prev == null ? EnterpriseFailureHandlerConfig.DEFAULT_CONFIG : prev);
                        }
                    }
                });
    }

    public EnterpriseFailureHandlerConfig read() {
        return configCache.getUnchecked(EnterpriseFailureHandlerConfig.class);
    }

    public EnterpriseFailureHandlerConfig update(EnterpriseFailureHandlerConfig config) {
        configService.write(config);
        // Invalidating after the write forces the following read to reload; without it, read could
        // return the old value for up to the cache TTL.
        configCache.invalidate(EnterpriseFailureHandlerConfig.class);
        return read();
    }

}
