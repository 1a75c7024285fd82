/*
 * Holds the security app's settings, which JadConfig fills from the server configuration. Each key
 * is the security_app_ prefix plus a suffix, and the field initializers act as defaults when a key
 * is absent. The validators attached to the parameters reject blank names and non-positive
 * durations or sizes when the configuration is processed.
 */
package org.zennoren.plugins.securityapp;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import jakarta.inject.Singleton;

import org.graylog2.plugin.PluginConfigBean;

@Singleton
public class SecurityAppConfiguration implements PluginConfigBean {

    /**
     * Joined at compile time with each suffix; for example METRICS_SNAPSHOT_INTERVAL becomes the
     * key security_app_metrics_snapshot_interval.
     */
    private static final String PREFIX = "security_app_";

    public static final String INVESTIGATIONS_METRICS_DATASTREAM_NAME = PREFIX + "investigations_metrics_datastream_name";
    public static final String EVENTS_METRICS_DATASTREAM_NAME = PREFIX + "events_metrics_datastream_name";
    public static final String METRICS_SNAPSHOT_INTERVAL = PREFIX + "metrics_snapshot_interval";
    public static final String METRICS_RETENTION_MAX_RETENTION_AGE = PREFIX + "metrics_retention_max_age";
    public static final String METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE = PREFIX + "metrics_retention_min_primary_shard_size";
    public static final String METRICS_RETENTION_MIN_INDEX_AGE = PREFIX + "metrics_retention_min_index_age";
    public static final String AI_PROXY_URL = PREFIX + "ai_proxy_url";

    /**
     * 210 days, about seven months, kept as the maximum retention age of the metrics indices
     * unless the key overrides it.
     */
    private static final Duration DEFAULT_RETENTION_AGE = Duration.days(210L);

    /**
     * StringNotBlankValidator rejects a blank value for this key; when the key is absent the
     * initializer value stays.
     */
    @Parameter(value = INVESTIGATIONS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String investigationsMetricsDatastreamName = "gl-security-investigations-metrics";

    @Parameter(value = EVENTS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String eventsMetricsDatastreamName = "gl-security-events-metrics";

    /**
     * Defaults to one day; unlike the retention durations below, no validator is attached to this
     * parameter.
     */
    @Parameter(value = METRICS_SNAPSHOT_INTERVAL, required = true)
    private Duration metricsSnapshotInterval = Duration.days(1L);

    /**
     * The time to store the security metrics in data stream indices.
     */
    @Parameter(value = METRICS_RETENTION_MAX_RETENTION_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMaxAge = DEFAULT_RETENTION_AGE;

    /**
     * The minimum size of the primary shard of a security metrics data stream index.
     */
    @Parameter(value = METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE, validators = PositiveSizeValidator.class)
    private Size retentionMinIndexSize = Size.gigabytes(30L);

    /**
     * The minimum period to store the security metrics in each data stream index.
     */
    @Parameter(value = METRICS_RETENTION_MIN_INDEX_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMinIndexAge = Duration.days(30L);

    // URL of the AI proxy server, with a trailing "/".
    @Parameter(AI_PROXY_URL)
    private String aiProxyUrl = "https://ai-proxy.example/";
}
