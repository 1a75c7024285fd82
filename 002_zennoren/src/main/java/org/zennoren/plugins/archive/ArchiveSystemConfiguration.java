/*
 * Holds the archive plugin's startup settings. JadConfig binds each field from the parameter name
 * in its constant and checks it with the listed positive-integer or positive-duration validator. A
 * field keeps the initial value shown when its setting is not given.
 * ArchivePluginModule.getConfigBeans hands a fresh instance of this bean to the host.
 */
package org.zennoren.plugins.archive;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.documentation.Documentation;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;

import org.graylog2.plugin.PluginConfigBean;

public class ArchiveSystemConfiguration implements PluginConfigBean {
    public static final String SCROLL_BATCH_SIZE = "archive_scroll_batch_size";
    public static final String PERIODICAL_DELETION_INTERVAL = "archive_periodical_deletion_interval";
    public static final String DEFAULT_RETENTION_TIME = "default_archive_retention_time";
    public static final String MAX_RETENTION_TIME = "max_archive_retention_time";
    public static final String ARCHIVE_CREATE_THREADS = "archive_create_threads";

    @Documentation("tbd")
    @Parameter(value = SCROLL_BATCH_SIZE, validators = PositiveIntegerValidator.class)
    private int scrollBatchSize = 1000;

    @Documentation("tbd")
    @Parameter(value = PERIODICAL_DELETION_INTERVAL, validators = PositiveDurationValidator.class)
    private Duration periodicalDeletionInterval = Duration.hours(1);

    @Documentation("tbd")
    @Parameter(value = DEFAULT_RETENTION_TIME, validators = PositiveDurationValidator.class)
    private Duration defaultArchiveRetentionTime = Duration.days(0);

    @Documentation("tbd")
    @Parameter(value = MAX_RETENTION_TIME, validators = PositiveDurationValidator.class)
    private Duration maxArchiveRetentionTime = Duration.days(0);

    @Documentation("tbd")
    @Parameter(value = ARCHIVE_CREATE_THREADS, validators = PositiveIntegerValidator.class)
    private int archiveCreateThreads = 0;
}
