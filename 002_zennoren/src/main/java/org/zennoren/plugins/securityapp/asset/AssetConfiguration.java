/*
 * Declares the asset plugin's settings as fields that JadConfig parameter binding fills from
 * configuration keys, with each field initializer serving as the default. Each key is a public
 * constant, and most are built as "assets_" plus a suffix, so other classes can name the same
 * setting, for example as the @Named qualifier of an injected value. Per-field validators reject
 * bad values for single keys. The @ValidatorMethod then adds a lower bound on the history snapshot
 * interval after values are bound.
 */
package org.zennoren.plugins.securityapp.asset;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.ValidatorMethod;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.PositiveLongValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.shared.utilities.StringUtils;

public class AssetConfiguration extends PathConfiguration implements PluginConfigBean {
    public static final String PREFIX = "assets_";
    /**
     * Resolves to "assets_max_cache_size"; every key built from PREFIX uses the same
     * concatenation.
     */
    public static final String MAX_CACHE_SIZE = PREFIX + "max_cache_size";
    public static final String CACHE_TIME = PREFIX + "cache_time";
    public static final String MAX_HISTORY_REVISIONS = PREFIX + "history_max_revisions";
    public static final String MIN_HISTORY_REVISIONS = PREFIX + "history_min_revisions";
    public static final String HISTORY_RETENTION_PERIOD = PREFIX + "history_retention_period";
    public static final String ENABLE_TEST_ASSETS_SCHEDULE = PREFIX + "enable_test_schedule";
    public static final String EVENT_RISK_SCORE_UPDATE_INTERVAL = PREFIX + "event_risk_score_update_interval";
    public static final String EVENT_RISK_SCORE_UPDATE_BATCH_SIZE = PREFIX + "event_risk_score_update_batch_size";
    public static final String MAX_ASSET_BUCKETS_CLOSE_FLOW = PREFIX + "max_asset_buckets_close_flow";
    public static final String ENABLE_ASSET_RISK_SCORE_CALCULATION = PREFIX + "enable_asset_risk_score_calculation";
    public static final String INVESTIGATION_EVENT_UPDATE_INTERVAL = PREFIX + "investigation_event_update_interval";
    public static final String INVESTIGATION_EVENT_UPDATE_BATCH_SIZE = PREFIX + "investigation_event_update_batch_size";
    public static final String ENABLE_INVESTIGATION_EVENT_PUBLISHING = PREFIX + "enable_investigation_event_publishing";
    /**
     * Default for the close-flow bucket limit below; it is public so the value can be used without
     * reading configuration.
     */
    public static final int DEFAULT_MAX_ASSET_BUCKETS = 64;
    /**
     * The suffix keeps its upper case, so the key read is literally "assets_AD_LDAP_PAGE_SIZE".
     */
    public static final String AD_LDAP_PAGE_SIZE = PREFIX + "AD_LDAP_PAGE_SIZE";
    /**
     * Written as a full literal rather than PREFIX plus a suffix, but it starts with the same
     * "assets_".
     */
    public static final String USE_BETA_INTUNE_MANAGED_DEVICE_ENDPOINT = "assets_use_beta_intune_managed_device_endpoint";

    @Documentation("tbd")
    @Parameter(value = MAX_CACHE_SIZE, validators = PositiveLongValidator.class)
    private Long maxCacheSize = 1000L;

    @Documentation("tbd")
    @Parameter(value = CACHE_TIME, validators = PositiveDurationValidator.class)
    private Duration cacheTime = Duration.days(1);

    @Documentation("tbd")
    @Parameter(value = MAX_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer maxHistoryRevisions = 0;

    @Documentation("tbd")
    @Parameter(value = MIN_HISTORY_REVISIONS, validators = PositiveIntegerValidator.class)
    private Integer minHistoryRevisions = 0;

    @Documentation("tbd")
    @Parameter(value = HISTORY_RETENTION_PERIOD, validators = PositiveDurationValidator.class, required = true)
    private Duration historyRetentionPeriod = Duration.days(0);

    @Documentation("tbd")
    @Parameter(value = ENABLE_TEST_ASSETS_SCHEDULE, required = true)
    private boolean enableTestAssetsSchedule = false;

    @Documentation("tbd")
    @Parameter(value = ENABLE_ASSET_RISK_SCORE_CALCULATION, required = true)
    private boolean enableAssetRiskScoreCalculation = true;

    @Documentation("tbd")
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration eventRiskScoreUpdateInterval = Duration.seconds(1);

    @Documentation("tbd")
    @Parameter(value = EVENT_RISK_SCORE_UPDATE_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private Integer eventRiskScoreUpdateBatchSize = 512;

    @Documentation("tbd")
    @Parameter(value = ENABLE_INVESTIGATION_EVENT_PUBLISHING, required = true)
    private boolean enableInvestigationEventPublishing = true;

    @Documentation("tbd")
    @Parameter(value = INVESTIGATION_EVENT_UPDATE_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration investigationEventUpdateInterval = Duration.seconds(5);

    @Documentation("tbd")
    @Parameter(value = INVESTIGATION_EVENT_UPDATE_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private Integer investigationEventUpdateBatchSize = 512;

    @Documentation("tbd")
    @Parameter(value = MAX_ASSET_BUCKETS_CLOSE_FLOW, validators = PositiveIntegerValidator.class)
    private Integer maxAssetBucketsForCloseFlow = DEFAULT_MAX_ASSET_BUCKETS;

    @Documentation("tbd")
    @Parameter(value = AD_LDAP_PAGE_SIZE, validators = PositiveIntegerValidator.class)
    private Integer ldapAdPageSize = 500;

    @Documentation("tbd")
    @Parameter(value = USE_BETA_INTUNE_MANAGED_DEVICE_ENDPOINT)
    private boolean useBetaIntuneManagedDeviceEndpoint = true;

    /**
     * Has two roles: it is the key of the history index prefix setting itself and the start of the
     * three keys after it. For example, ASSET_HISTORY_INDEX_BATCH_SIZE becomes
     * "assets_history_index_batch_size". The key "assets_history" and the default value
     * "asset_history" differ by one letter.
     */
    public static final String ASSET_HISTORY_INDEX_PREFIX = "assets_history";
    public static final String ASSET_HISTORY_INDEX_BATCH_SIZE = ASSET_HISTORY_INDEX_PREFIX + "_index_batch_size";
    public static final String ASSET_HISTORY_SNAPSHOT_INTERVAL = ASSET_HISTORY_INDEX_PREFIX + "_snapshot_interval";
    /**
     * Although the constant name contains SNAPSHOT, the key resolves to
     * "assets_history_index_stream_exists_retries".
     */
    public static final String ASSET_HISTORY_SNAPSHOT_INDEX_STREAM_EXISTS_RETRIES = ASSET_HISTORY_INDEX_PREFIX + "_index_stream_exists_retries";

    @Documentation("tbd")
    @Parameter(value = ASSET_HISTORY_INDEX_PREFIX, validators = StringNotBlankValidator.class)
    private String historyIndexPrefix = "asset_history";

    /**
     * Package-private and without a field validator; its only range check is
     * validateAssetHistorySnapshotInterval below.
     */
    @Documentation("tbd")
    @Parameter(value = ASSET_HISTORY_SNAPSHOT_INTERVAL, required = true)
    Duration assetHistorySnapshotInterval = Duration.days(1);

    @Documentation("tbd")
    @Parameter(value = ASSET_HISTORY_INDEX_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private Integer indexBatchSize = 128;

    @Documentation("tbd")
    @Parameter(value = ASSET_HISTORY_SNAPSHOT_INDEX_STREAM_EXISTS_RETRIES, validators = PositiveIntegerValidator.class)
    private Integer indexStreamExistsCheckRetries = 24;

    /**
     * Compares whole seconds. An interval of 30 minutes gives 1800 < 3600 and fails, while exactly
     * one hour gives 3600 and passes.
     */
    @ValidatorMethod
    public void validateAssetHistorySnapshotInterval() throws ValidationException {
        // Only the lower bound is checked
        if (assetHistorySnapshotInterval.toSeconds() < Duration.hours(1).toSeconds()) {
            // The message names the configuration key, not the rejected value, so the operator
            // sees which setting to change.
            throw new ValidationException(StringUtils.f("The asset history snapshot interval [%s] cannot be set to less than one hour.", ASSET_HISTORY_SNAPSHOT_INTERVAL));
        }
    }
}
