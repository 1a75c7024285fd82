/*
 * Builds a single LocalKafkaJournal in the constructor from the DataLakeJournalConfig getters and
 * returns that same instance from every get call. The journal's metrics go to a local registry,
 * which is nested in the shared MetricRegistry under the data lake output name. Reading the config
 * here means any deprecation warnings are logged when this singleton is created.
 */
package org.zennoren.plugins.datalake.output;

import com.codahale.metrics.MetricRegistry;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import javax.inject.Provider;
import jakarta.inject.Singleton;

import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.LocalKafkaJournal;
import org.joda.time.Duration;

@Singleton
public class DataLakeJournalProvider implements Provider<LocalKafkaJournal>  {

    private final LocalKafkaJournal journal;

    @Inject
    public DataLakeJournalProvider(@Named("scheduler") ScheduledExecutorService scheduler,
                                   DataLakeJournalConfig journalConfig,
                                   ServerStatus serverStatus,
                                   final MetricRegistry metricRegistry) {
        final LocalMetricRegistry localRegistry = new LocalMetricRegistry();
        //noinspection UnstableApiUsage
        metricRegistry.register(MetricRegistry.name("org.zennoren.plugins.datalake.output"), localRegistry);
        journal = new LocalKafkaJournal(journalConfig.getJournalDirectory(),
                scheduler,
                journalConfig.getSegmentSize(),
                convertToJodaDuration(journalConfig.getSegmentAge()),
                journalConfig.getRetentionSize(),
                convertToJodaDuration(journalConfig.getRetentionAge()),
                journalConfig.getFlushInterval(),
                convertToJodaDuration(journalConfig.getFlushAge()),
                -1,
                localRegistry, serverStatus, "journal");
    }

    private Duration convertToJodaDuration(java.time.Duration javaDuration) {
        // The conversion goes through milliseconds, so any sub-millisecond part is dropped. For
        // example, one hour becomes 3600000 ms.
        return new Duration(javaDuration.toMillis());
    }

    @Override
    public LocalKafkaJournal get() {
        return journal;
    }
}
