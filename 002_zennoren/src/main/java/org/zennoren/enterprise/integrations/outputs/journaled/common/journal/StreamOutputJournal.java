/*
 * Builds a local Kafka journal whose segment size and age, retention limits and flush settings all
 * come from a JournalConfiguration given per instance, while the scheduler and server status come
 * from the injector. Instances are made through the assisted-injection Factory, which matches its
 * three arguments to the constructor's @Assisted parameters by type, so the differing parameter
 * order is harmless.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.journal;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.LocalKafkaJournal;

/**
 * Local Kafka journal for stream outputs, configured from a {@link JournalConfiguration}.
 */
public class StreamOutputJournal extends LocalKafkaJournal {
    /**
     * Our journal-specific Factory with an additional JournalConfiguration parameter.
     */
    public interface Factory {
        StreamOutputJournal create(final Path dataDir,
                                   final LocalMetricRegistry localRegistry,
                                   final JournalConfiguration journalConfiguration);
    }


    @Inject
    public StreamOutputJournal(@Assisted final Path dataDir,
                               @Assisted final JournalConfiguration journalConfiguration,
                               @Assisted final LocalMetricRegistry localMetricRegistry,
                               @Named("scheduler") final ScheduledExecutorService scheduler, ServerStatus serverStatus) {
        // Passes the configured values to the base journal in its parameter order; the fixed -1
        // and the "journal" name are the same for every instance, so only the configuration
        // differs between journals.
        super(dataDir,
                scheduler,
                journalConfiguration.getSegmentSize(),
                journalConfiguration.getSegmentAge(),
                journalConfiguration.getRetentionSize(),
                journalConfiguration.getRetentionAge(),
                journalConfiguration.getFlushInterval(),
                journalConfiguration.getFlushAge(),
                -1,
                localMetricRegistry,
                serverStatus,
                "journal"
        );
    }
}
