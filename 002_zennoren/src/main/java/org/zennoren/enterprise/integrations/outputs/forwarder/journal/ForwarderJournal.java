/*
 * Names the journal of a single forwarder output. Each output gets its own journal directory and a
 * journal name built from its id, and the journal reader commits an entry only after the remote
 * input has acknowledged it. All settings are passed straight through to the superclass.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.journal;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Size;

import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.graylog2.plugin.ServerStatus;
import org.graylog2.shared.journal.LocalKafkaJournal;
import org.joda.time.Duration;

/**
 * The disk journal of one forwarder output: serialized forward requests wait here until the
 * remote input has acknowledged them.
 */
public class ForwarderJournal extends LocalKafkaJournal {
    public ForwarderJournal(Path journalDirectory, ScheduledExecutorService scheduler,
                            Size segmentSize, Duration segmentAge, Size retentionSize, Duration retentionAge,
                            long flushInterval, Duration flushAge,
                            MetricRegistry metricRegistry, ServerStatus serverStatus, String outputId) {
        // The last argument prefixes the output id with "forwarder-", so each output's journal has
        // its own name.
        super(journalDirectory, scheduler, segmentSize, segmentAge, retentionSize, retentionAge,
                flushInterval, flushAge, -1, metricRegistry, serverStatus, "forwarder-" + outputId);
    }
}
