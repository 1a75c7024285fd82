/*
 * Holds the data lake journal settings that JadConfig binds from the @Parameter fields, each with
 * a built-in default. Every getter passes its deprecated data_warehouse field and its data_lake
 * field through getFirstValue. That method returns the deprecated value whenever it is non-null
 * and logs a warning on every such call, not just once. The journal directory has no deprecated
 * key: it is the configured path, or else the data dir plus the journal name.
 */
package org.zennoren.plugins.datalake.output;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.Validator;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.DirectoryPathWritableValidator;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.graylog2.Configuration;
import org.graylog2.configuration.converters.JavaDurationConverter;
import org.graylog2.plugin.PluginConfigBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Journal configuration bean for the data lake journal.
 * <p>
 * This also falls back to the deprecated old data warehouse journal configuration settings. If set, a deprecated
 * setting takes precedence over the corresponding data lake setting.
 */
public class DataLakeJournalConfig implements PluginConfigBean {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeJournalConfig.class);

    // Name of the journal, also used as the default directory name below the data dir.
    public static final String DATA_LAKE_JOURNAL = "data-lake-journal";
    /**
     * The directory key has no deprecated counterpart, so getJournalDirectory only chooses between
     * the configured and the default path.
     */
    private static final String DATA_LAKE_JOURNAL_DIRECTORY = "data_lake_journal_directory";
    private static final String DATA_LAKE_JOURNAL_SEGMENT_SIZE = "data_lake_journal_segment_size";
    private static final String DATA_LAKE_JOURNAL_SEGMENT_AGE = "data_lake_journal_segment_age";
    private static final String DATA_LAKE_JOURNAL_MAX_SIZE = "data_lake_journal_max_size";
    public static final String DATA_LAKE_JOURNAL_MAX_AGE = "data_lake_journal_max_age";
    private static final String DATA_LAKE_JOURNAL_FLUSH_INTERVAL = "data_lake_journal_flush_interval";
    private static final String DATA_LAKE_JOURNAL_FLUSH_AGE = "data_lake_journal_flush_age";
    private static final String DATA_LAKE_JOURNAL_UTILIZATION_THRESHOLD = "data_lake_journal_utilization_threshold";

    /**
     * The deprecated fields below have no defaults and use boxed types, so they stay null unless
     * set, and that null is what getFirstValue checks.
     */
    private static final String DEPRECATED_DL_JOURNAL_SEGMENT_SIZE = "data_warehouse_journal_segment_size";
    private static final String DEPRECATED_DL_JOURNAL_SEGMENT_AGE = "data_warehouse_journal_segment_age";
    private static final String DEPRECATED_DL_JOURNAL_MAX_SIZE = "data_warehouse_journal_max_size";
    private static final String DEPRECATED_DL_JOURNAL_MAX_AGE = "data_warehouse_journal_max_age";
    private static final String DEPRECATED_DL_JOURNAL_FLUSH_INTERVAL = "data_warehouse_journal_flush_interval";
    private static final String DEPRECATED_DL_JOURNAL_FLUSH_AGE = "data_warehouse_journal_flush_age";
    private static final String DEPRECATED_DL_JOURNAL_UTILIZATION_THRESHOLD = "data_warehouse_journal_utilization_threshold";

    /**
     * Data lake journal parameters
     */
    @Documentation("tbd")
    @Parameter(DATA_LAKE_JOURNAL_SEGMENT_SIZE)
    private Size segmentSize = Size.megabytes(100);

    /**
     * Parsed by JavaDurationConverter into java.time.Duration. The journal provider converts it to
     * Joda time later.
     */
    @Documentation("tbd")
    @Parameter(value = DATA_LAKE_JOURNAL_SEGMENT_AGE, converter = JavaDurationConverter.class)
    private Duration segmentAge = Duration.ofHours(1);

    @Documentation("tbd")
    @Parameter(DATA_LAKE_JOURNAL_MAX_SIZE)
    private Size retentionSize = Size.gigabytes(5);

    @Documentation("tbd")
    @Parameter(value = DATA_LAKE_JOURNAL_MAX_AGE, converter = JavaDurationConverter.class)
    private Duration retentionAge = Duration.ofHours(12);

    /**
     * A primitive with a default, so it is never null. getFirstValue boxes it to Long, and the
     * getter unboxes the result.
     */
    @Documentation("tbd")
    @Parameter(DATA_LAKE_JOURNAL_FLUSH_INTERVAL)
    private long flushInterval = 1000000;

    @Documentation("tbd")
    @Parameter(value = DATA_LAKE_JOURNAL_FLUSH_AGE, converter = JavaDurationConverter.class)
    private Duration flushAge = Duration.ofHours(1);

    /**
     * Only values from 1 to 99 pass UtilizationValidator. The deprecated threshold key further
     * down declares no validator, so its value is not range checked here.
     */
    @Documentation("tbd")
    @Parameter(value = DATA_LAKE_JOURNAL_UTILIZATION_THRESHOLD, validators = UtilizationValidator.class)
    private int journalUtilizationThreshold = 90;
    // Deprecated journal settings
    @Documentation("tbd")
    @Parameter(DEPRECATED_DL_JOURNAL_SEGMENT_SIZE)
    private Size deprecatedSegmentSize;

    @Documentation("tbd")
    @Parameter(value = DEPRECATED_DL_JOURNAL_SEGMENT_AGE, converter = JavaDurationConverter.class)
    private Duration deprecatedSegmentAge;

    @Documentation("tbd")
    @Parameter(DEPRECATED_DL_JOURNAL_MAX_SIZE)
    private Size deprecatedRetentionSize;

    @Documentation("tbd")
    @Parameter(value = DEPRECATED_DL_JOURNAL_MAX_AGE, converter = JavaDurationConverter.class)
    private Duration deprecatedRetentionAge;

    /**
     * Boxed Long rather than long, so that an unset key stays null and does not read as 0.
     */
    @Documentation("tbd")
    @Parameter(DEPRECATED_DL_JOURNAL_FLUSH_INTERVAL)
    private Long deprecatedFlushInterval;

    @Documentation("tbd")
    @Parameter(value = DEPRECATED_DL_JOURNAL_FLUSH_AGE, converter = JavaDurationConverter.class)
    private Duration deprecatedFlushAge;

    /**
     * Boxed Integer for the same null-means-unset rule. It has no validators attribute.
     */
    @Documentation("tbd")
    @Parameter(DEPRECATED_DL_JOURNAL_UTILIZATION_THRESHOLD)
    private Integer deprecatedJournalUtilizationThreshold;

    /**
     * Null unless set. When set, it must name a writable directory for
     * DirectoryPathWritableValidator to accept it.
     */
    @Documentation("This is a path to directory where data lake journal will be created and persisted.\n" +
            "By default, the data_dir/data-lake-journal directory will be used.")
    @Parameter(value = DATA_LAKE_JOURNAL_DIRECTORY, validators = DirectoryPathWritableValidator.class)
    private Path journalConfiguredDirectory;

    /*
     Default journal directory below the data dir, used when no journal directory is configured.
    */
    private final Path journalDefaultDirectory;


    public DataLakeJournalConfig(Configuration config) {
        // For example, a data dir of "data" gives "data/data-lake-journal".
        this.journalDefaultDirectory = config.getDataDir().resolve(DATA_LAKE_JOURNAL);
    }

    public Size getSegmentSize() {
        // For example, with data_warehouse_journal_segment_size at 50MB and
        // data_lake_journal_segment_size at 200MB, this returns 50MB and logs a warning.
        return getFirstValue(deprecatedSegmentSize, segmentSize, DEPRECATED_DL_JOURNAL_SEGMENT_SIZE, DATA_LAKE_JOURNAL_SEGMENT_SIZE);
    }

    public Duration getSegmentAge() {
        return getFirstValue(deprecatedSegmentAge, segmentAge, DEPRECATED_DL_JOURNAL_SEGMENT_AGE, DATA_LAKE_JOURNAL_SEGMENT_AGE);
    }

    public Size getRetentionSize() {
        return getFirstValue(deprecatedRetentionSize, retentionSize, DEPRECATED_DL_JOURNAL_MAX_SIZE, DATA_LAKE_JOURNAL_MAX_SIZE);
    }

    public Duration getRetentionAge() {
        return getFirstValue(deprecatedRetentionAge, retentionAge, DEPRECATED_DL_JOURNAL_MAX_AGE, DATA_LAKE_JOURNAL_MAX_AGE);
    }

    public long getFlushInterval() {
        // T is Long here. Unboxing the result cannot fail, because the fallback comes from a
        // primitive field.
        return getFirstValue(deprecatedFlushInterval, flushInterval, DEPRECATED_DL_JOURNAL_FLUSH_INTERVAL, DATA_LAKE_JOURNAL_FLUSH_INTERVAL);
    }

    public Duration getFlushAge() {
        return getFirstValue(deprecatedFlushAge, flushAge, DEPRECATED_DL_JOURNAL_FLUSH_AGE, DATA_LAKE_JOURNAL_FLUSH_AGE);
    }

    public Path getJournalDirectory() {
        // Yields the configured path when it is non-null, otherwise the default built in the
        // constructor.
        return Optional.ofNullable(journalConfiguredDirectory).orElse(journalDefaultDirectory);
    }

    public int getJournalUtilizationThreshold() {
        return getFirstValue(deprecatedJournalUtilizationThreshold,
                journalUtilizationThreshold,
                DEPRECATED_DL_JOURNAL_UTILIZATION_THRESHOLD,
                DATA_LAKE_JOURNAL_UTILIZATION_THRESHOLD);
    }

    public static class UtilizationValidator implements Validator<Integer> {
        @Override
        public void validate(String name, Integer value) throws ValidationException {
            // The bounds are exclusive: 0 and 100 are rejected, while 1 and 99 are accepted.
            if (value > 0 && value < 100) {
                return;
            }
            throw new ValidationException(f("Parameter <%s> must be greater then 0 and smaller then 100. Found <%s>", name, value));
        }
    }

    /**
     * Gives the first set setting between two. Obviously not that null-safe, so don't pass in nulls as default-settings.
     * Does log a warning if an old setting overwrites a new setting.
     *
     * @param deprecatedOldSetting old setting to be overwritten with
     * @param newSetting           default setting to use
     * @param oldName              name of the old setting
     * @param newName              name of the new setting
     * @return the old setting if set, otherwise the new setting
     */
    private <T> T getFirstValue(T deprecatedOldSetting, T newSetting, String oldName, String newName) {
        // Use old setting if set. Fall back to default otherwise
        if (deprecatedOldSetting != null) {
            // The placeholders take the new name first and the old one second. The warning repeats
            // on every getter call while the deprecated value is set.
            LOG.warn("Use of deprecated old setting detected. Please use <{}> instead of <{}>.", newName, oldName);
            return deprecatedOldSetting;
        }

        // Returned as it is, even when null, since there is no further fallback.
        return newSetting;
    }
}
