/*
 * Declares the security app's settings as a singleton plugin config bean. Its annotated fields are
 * filled from configuration keys sharing one prefix, and the field initialisers act as defaults
 * when a key is absent. The settings name two metrics datastreams, set how often metrics snapshots
 * are taken and when metrics indices are rotated or removed, and give the AI proxy address.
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
     * Prepended to every key below, so the snapshot setting is read from
     * security_app_metrics_snapshot_interval.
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
     * 210 days, the default maximum age for retained metrics.
     */
    private static final Duration DEFAULT_RETENTION_AGE = Duration.days(210);

    /**
     * The blank-string validator rejects an empty or whitespace-only value for either datastream
     * name.
     */
    @Parameter(value = INVESTIGATIONS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String investigationsMetricsDatastreamName = "gl-security-investigations-metrics";

    @Parameter(value = EVENTS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String eventsMetricsDatastreamName = "gl-security-events-metrics";

    @Parameter(value = METRICS_SNAPSHOT_INTERVAL, required = true)
    private Duration metricsSnapshotInterval = Duration.days(1);

    /**
     * The three retention settings must be positive; the key speaks of a minimum primary shard
     * size, while the field is called retentionMinIndexSize.
     */
    @Parameter(value = METRICS_RETENTION_MAX_RETENTION_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMaxAge = DEFAULT_RETENTION_AGE;
    @Parameter(value = METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE, validators = PositiveSizeValidator.class)
    private Size retentionMinIndexSize = Size.gigabytes(30);
    @Parameter(value = METRICS_RETENTION_MIN_INDEX_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMinIndexAge = Duration.days(30);
    /**
     * No validator is attached, so any string is accepted as the proxy address.
     */
    @Parameter(value = AI_PROXY_URL)
    private String aiProxyUrl = "https://ai-dev.example/dev/llama3/invoke";
}
