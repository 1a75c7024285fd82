/*
 * Configuration bean holding the sleep interval for warm tier rollover, read from its setting and
 * parsed by the Java duration converter.
 */
package org.zennoren.plugins.datatiering;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

public class DataTierConfiguration implements PluginConfigBean {

    public static final String ROLLOVER_SLEEP_INTERVAL = "data_tiering_warm_rollover_sleep_interval";

    /**
     * Defaults to ten seconds when the setting is absent.
     */
    @Parameter(value = ROLLOVER_SLEEP_INTERVAL, converter = JavaDurationConverter.class)
    private Duration rolloverSleepInterval = Duration.ofSeconds(10);

    public Duration getRolloverSleepInterval() {
        return rolloverSleepInterval;
    }
}
