/*
 * A plugin configuration bean whose fields are filled from keys that start with
 * "threat_campaign_"; the field initializers are the defaults used when a key is not set.
 * Validators reject zero or negative values for both intervals, the batch size and the event
 * limit, while the amplification flag has no validator. The class has only getters, so the values
 * do not change in code after loading.
 */
package org.zennoren.plugins.securityapp.events;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import org.graylog2.configuration.PathConfiguration;
import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of threat campaigns (threat chains): how long a campaign lives without new events, how
 * often and in which batches its state is written, and how many events it keeps.
 */
public class ThreatCampaignConfiguration extends PathConfiguration implements PluginConfigBean {
    /**
     * Each key is PREFIX plus a suffix; for example UPDATE_INTERVAL reads the key
     * "threat_campaign_update_interval".
     */
    public static final String PREFIX = "threat_campaign_";
    public static final String ENABLE_CAMPAIGN_AMPLIFICATION = PREFIX + "enable_campaign_amplification";
    public static final String UPDATE_INTERVAL = PREFIX + "update_interval";
    public static final String UPDATE_BATCH_SIZE = PREFIX + "update_batch_size";
    public static final String EXPIRATION_INTERVAL = PREFIX + "expiration_interval";
    public static final String MAX_ASSOCIATED_EVENTS = PREFIX + "max_associated_events";

    /**
     * Defaults to true, and any boolean is accepted.
     */
    @Documentation("Whether rules seen together raise the risk of a threat campaign")
    @Parameter(value = ENABLE_CAMPAIGN_AMPLIFICATION)
    private boolean enableCampaignAmplification = true;

    /**
     * Defaults to ten seconds; a zero duration is rejected by the validator.
     */
    @Documentation("How often the seen rules of threat campaigns are written")
    @Parameter(value = UPDATE_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration updateInterval = Duration.seconds(10);

    /**
     * Defaults to 1000, and 0 or a negative count fails validation.
     */
    @Documentation("How many seen rules are written at once")
    @Parameter(value = UPDATE_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private int updateBatchSize = 1000;

    /**
     * Defaults to one day.
     */
    @Documentation("How long a rule stays part of a threat campaign after it was last seen")
    @Parameter(value = EXPIRATION_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration expirationInterval = Duration.days(1);

    /**
     * Defaults to 100, and it must be positive.
     */
    @Documentation("The most events shown for one threat campaign")
    @Parameter(value = MAX_ASSOCIATED_EVENTS, validators = PositiveIntegerValidator.class)
    private int maxAssociatedEvents = 100;

    public boolean isEnableCampaignAmplification() {
        return enableCampaignAmplification;
    }

    public Duration getUpdateInterval() {
        return updateInterval;
    }

    public int getUpdateBatchSize() {
        return updateBatchSize;
    }

    public Duration getExpirationInterval() {
        return expirationInterval;
    }

    public int getMaxAssociatedEvents() {
        return maxAssociatedEvents;
    }
}
