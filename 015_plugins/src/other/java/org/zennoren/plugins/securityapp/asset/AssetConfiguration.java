/*
 * Holds the asset feature's settings as a plugin config bean that extends the path configuration
 * and reads every key under the assets_ prefix. The keys cover the asset cache, how many history
 * revisions are kept and for how long, a switch for a test schedule, and a bucket limit for the
 * close flow. They also cover the interval and batch size that the risk score handler receives
 * through injection by these same key names.
 */
package org.zennoren.plugins.securityapp.asset;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveLongValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

public class AssetConfiguration extends PathConfiguration implements PluginConfigBean {
    /**
     * Public, and every key constant below is built from it.
     */
    public static final String PREFIX = "assets_";
    public static final String MAX_CACHE_SIZE = PREFIX + "max_cache_size";
    public static final String CACHE_TIME = PREFIX + "cache_time";

    public static final String MAX_HISTORY_REVISIONS = PREFIX + "history_max_revisions";
    public static final String MIN_HISTORY_REVISIONS = PREFIX + "history_min_revisions";
    public static final String HISTORY_RETENTION_PERIOD = PREFIX + "history_retention_period";
    public static final String ENABLE_TEST_ASSETS_SCHEDULE = PREFIX + "enable_test_schedule";

    public static final String EVENT_RISK_SCORE_UPDATE_INTERVAL = PREFIX + "event_risk_score_update_interval";
    public static final String EVENT_RISK_SCORE_UPDATE_BATCH_SIZE = PREFIX + "event_risk_score_update_batch_size";

    public static final String MAX_ASSET_BUCKETS_CLOSE_FLOW = PREFIX + "max_asset_buckets_close_flow";

    /**
     * 64 buckets, also the default of maxAssetBucketsForCloseFlow.
     */
    public static final int DEFAULT_MAX_ASSET_BUCKETS = 64;

    /**
     * By default up to 1000 cache entries are kept for one day; both values must be positive.
     */
    @Parameter(value = MAX_CACHE_SIZE, validators = PositiveLongValidator.class)
    private Long maxCacheSize = 1000L;

    @Parameter(value = CACHE_TIME, validators = PositiveDurationValidator.class)
    private Duration cacheTime = Duration.days(1);

    @Parameter(value = MAX_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer maxHistoryRevisions = 0;

    @Parameter(value = MIN_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer minHistoryRevisions = 0;

    @Parameter(value = HISTORY_RETENTION_PERIOD, validators = PositiveDurationValidator.class, required = true)
    private Duration historyRetentionPeriod = Duration.days(0);

    @Parameter(value = ENABLE_TEST_ASSETS_SCHEDULE, required = true)
    private boolean enableTestAssetsSchedule = false;

    /**
     * The risk score handler schedules its queue drain with this value converted to whole seconds,
     * so the one-second default drains about once a second.
     */
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration eventRiskScoreUpdateInterval = Duration.seconds(1);

    /**
     * The handler hands at most this many queued scores to the calculator per call, 512 by
     * default.
     */
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private Integer eventRiskScoreUpdateBatchSize = 512;

    /**
     * Must be positive; defaults to DEFAULT_MAX_ASSET_BUCKETS.
     */
    @Parameter(value = MAX_ASSET_BUCKETS_CLOSE_FLOW, validators = PositiveIntegerValidator.class)
    private Integer maxAssetBucketsForCloseFlow = DEFAULT_MAX_ASSET_BUCKETS;
}
