package org.zennoren.plugins.datatiering;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.plugin.PluginConfigBean;

public class DataTierConfiguration implements PluginConfigBean {
    public static final String ROLLOVER_SLEEP_INTERVAL = "rollover_sleep_interval";

    /**
     * Pause between status polls while a rollover waits for a snapshot or a restore. Defaults to
     * 10 seconds.
     */
    @Parameter(ROLLOVER_SLEEP_INTERVAL)
    private Duration rolloverSleepInterval = Duration.ofSeconds(10);

    public Duration getRolloverSleepInterval() {
        return rolloverSleepInterval;
    }
}
