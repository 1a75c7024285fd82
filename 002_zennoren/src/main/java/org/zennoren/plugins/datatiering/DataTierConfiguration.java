package org.zennoren.plugins.datatiering;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.plugin.PluginConfigBean;

public class DataTierConfiguration implements PluginConfigBean {
    public static final String ROLLOVER_SLEEP_INTERVAL = "rollover_sleep_interval";
    public static final String RESTORE_RETRY_SLEEP_INTERVAL = "rollover_restore_retry_sleep_interval";
    public static final String RESTORE_RETRY_ATTEMPTS = "rollover_restore_retry_attempts";

    /**
     * Pause between status polls while a rollover waits for a snapshot or a restore. Defaults to
     * 10 seconds.
     */
    @Parameter(ROLLOVER_SLEEP_INTERVAL)
    private Duration rolloverSleepInterval = Duration.ofSeconds(10);

    public Duration getRolloverSleepInterval() {
        return rolloverSleepInterval;
    }

    /**
     * Pause between attempts to restore a snapshot as the warm index. Defaults to 10 seconds.
     */
    @Parameter(RESTORE_RETRY_SLEEP_INTERVAL)
    private Duration restoreRetrySleepInterval = Duration.ofSeconds(10);

    /**
     * Attempts to restore a snapshot before the rollover of the index fails. Defaults to 3.
     */
    @Parameter(RESTORE_RETRY_ATTEMPTS)
    private int restoreRetryAttempts = 3;

    public Duration getRestoreRetrySleepInterval() {
        return restoreRetrySleepInterval;
    }

    public int getRestoreRetryAttempts() {
        return restoreRetryAttempts;
    }
}
