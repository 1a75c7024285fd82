/*
 * Holds the security plugin's settings, each read by jadconfig from a key made of "security_app_"
 * plus a suffix. When a key is absent, the field initializer is the value. The validators named on
 * the annotations check the loaded values: StringNotBlankValidator for the datastream names,
 * PositiveDurationValidator for the retention ages and PositiveSizeValidator for the shard size.
 * The class only stores values; other components read the datastream names, snapshot interval,
 * retention limits, proxy address and cache refresh period from it.
 */
package org.zennoren.plugins.securityapp;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import jakarta.inject.Singleton;

import org.graylog2.plugin.PluginConfigBean;

@Singleton
public class SecurityAppConfiguration implements PluginConfigBean {
    private static final String PREFIX = "security_app_";
    public static final String INVESTIGATIONS_METRICS_DATASTREAM_NAME = PREFIX + "investigations_metrics_datastream_name";
    public static final String EVENTS_METRICS_DATASTREAM_NAME = PREFIX + "events_metrics_datastream_name";
    public static final String METRICS_SNAPSHOT_INTERVAL = PREFIX + "metrics_snapshot_interval";
    /**
     * The constant name and the key suffix differ: the key is
     * "security_app_metrics_retention_max_age", and that is the string a configuration must use.
     */
    public static final String METRICS_RETENTION_MAX_RETENTION_AGE = PREFIX + "metrics_retention_max_age";
    public static final String METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE = PREFIX + "metrics_retention_min_primary_shard_size";
    public static final String METRICS_RETENTION_MIN_INDEX_AGE = PREFIX + "metrics_retention_min_index_age";

    public static final String AI_PROXY_URL = PREFIX + "ai_proxy_url";
    public static final String EVENT_SOURCE_PRODUCT_CACHE_REFRESH = PREFIX + "event_source_product_cache_refresh";
    private static final Duration DEFAULT_RETENTION_AGE = Duration.days(210);
    /**
     * Public because SecurityAppPermissions builds its reader stream permissions from it. Changing
     * this value changes those role grants as well as the datastream default below.
     */
    public static final String DEFAULT_SECURITY_INVESTIGATIONS_METRICS_DATA_STREAM = "gl-security-investigations-metrics";

    @Documentation("tbd")
    @Parameter(value = INVESTIGATIONS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String investigationsMetricsDatastreamName = DEFAULT_SECURITY_INVESTIGATIONS_METRICS_DATA_STREAM;

    @Documentation("tbd")
    @Parameter(value = EVENTS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String eventsMetricsDatastreamName = "gl-security-events-metrics";

    /**
     * Marked required, so jadconfig insists on a value being present; the one-day initializer
     * provides it when the key is not set.
     */
    @Documentation("tbd")
    @Parameter(value = METRICS_SNAPSHOT_INTERVAL, required = true)
    private Duration metricsSnapshotInterval = Duration.days(1);

    /**
     * The default of 210 days comes from DEFAULT_RETENTION_AGE, well above the 30-day minimum
     * index age further down.
     */
    @Documentation("tbd")
    @Parameter(value = METRICS_RETENTION_MAX_RETENTION_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMaxAge = DEFAULT_RETENTION_AGE;

    /**
     * Read from the min_primary_shard_size key, although the field name speaks of index size; the
     * default is 30 gigabytes.
     */
    @Documentation("tbd")
    @Parameter(value = METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE, validators = PositiveSizeValidator.class)
    private Size retentionMinIndexSize = Size.gigabytes(30);

    @Documentation("tbd")
    @Parameter(value = METRICS_RETENTION_MIN_INDEX_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMinIndexAge = Duration.days(30);

    @Documentation("tbd")
    @Parameter(AI_PROXY_URL)
    private String aiProxyUrl = "https://ai-proxy.example/";

    @Documentation("tbd")
    @Parameter(EVENT_SOURCE_PRODUCT_CACHE_REFRESH)
    private int eventSourceProductCacheRefresh = 3600; // by default, we refresh the cache every hour (in seconds)
}
