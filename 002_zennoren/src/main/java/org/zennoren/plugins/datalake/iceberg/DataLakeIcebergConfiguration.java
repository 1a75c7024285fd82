/*
 * Plugin configuration bean read by jadconfig that holds two Iceberg snapshot-retention settings,
 * the number of recent snapshots to keep and the age past which snapshots expire. Each setting has
 * a default value, is checked by a validator at load time and is exposed through a plain getter.
 */
package org.zennoren.plugins.datalake.iceberg;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import java.time.Duration;

import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;

public class DataLakeIcebergConfiguration implements PluginConfigBean {

    /**
     * The constants double as the configuration keys, so renaming them changes what users must
     * write in their configuration.
     */
    public static final String DATA_LAKE_ICEBERG_RETAIN_LAST_NUM_SNAPSHOTS = "data_lake_iceberg_retain_last_num_snapshots";
    public static final String DATA_LAKE_ICEBERG_EXPIRE_SNAPSHOTS_OLDER_THAN = "data_lake_iceberg_expire_snapshots_older_than";

    /**
     * Defaults to 10, and PositiveIntegerValidator rejects zero and negative values.
     */
    @Parameter(value = DATA_LAKE_ICEBERG_RETAIN_LAST_NUM_SNAPSHOTS, validators = PositiveIntegerValidator.class)
    @Documentation("tbd")
    private int retainLastNumSnapshots = 10;

    /**
     * Parsed as a java.time.Duration by JavaDurationConverter, defaults to 7 days and must be at
     * least one day.
     */
    @Parameter(value = DATA_LAKE_ICEBERG_EXPIRE_SNAPSHOTS_OLDER_THAN,
               converter = JavaDurationConverter.class,
               validators = Minimum1DayValidator.class)
    @Documentation("tbd")
    private Duration expireSnapshotsOlderThan = Duration.ofDays(7);

    public int retainLastNumSnapshots() {
        return retainLastNumSnapshots;
    }

    public Duration expireSnapshotsOlderThan() {
        return expireSnapshotsOlderThan;
    }

    /**
     * Rejects durations shorter than one day.
     */
    public static class Minimum1DayValidator implements Validator<java.time.Duration> {
        @Override
        public void validate(final String name, final Duration value) throws ValidationException {
            // A null value passes. Exactly one day passes because compareTo returns 0, while for
            // example 12 hours compares below one day and is rejected.
            if (value != null && value.compareTo(Duration.ofDays(1)) < 0) {
                throw new ValidationException("Parameter " + name +
                                                      " should be at least 1 day" + " (found " + value + ")");
            }
        }
    }
}
