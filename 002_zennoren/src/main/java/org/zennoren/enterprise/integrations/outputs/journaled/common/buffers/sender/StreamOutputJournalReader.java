/*
 * Runs one loop on its own service thread. The loop reads a batch of journal entries, decodes each
 * entry and publishes it with its offset to the sender buffer. It sleeps for IDLE_WAIT_MILLIS
 * whenever reading is not permitted or the journal returns nothing, so it never spins on an empty
 * or paused journal. setReadingPermitted may be called from any thread, which is why the permit
 * flag is volatile. Decode failures are logged and still published, as null messages that
 * PipelineHandler later marks as filtered out.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;
import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.streams.Output;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.JournalMessageCodec;
import org.zennoren.enterprise.integrations.outputs.journaled.common.journal.StreamOutputJournal;

/**
 * Reads the journal of a journaled output and hands the messages to its sender buffer while reading
 * is permitted. An entry that cannot be read back is committed with the others once it is passed,
 * so it does not block the journal.
 */
public class StreamOutputJournalReader<T extends SenderEvent> extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(StreamOutputJournalReader.class);
    /**
     * Pause in milliseconds between checks while reading is not permitted or the journal has
     * nothing new.
     */
    private static final long IDLE_WAIT_MILLIS = 100;

    public interface Factory<T extends SenderEvent> {
        StreamOutputJournalReader<T> create(StreamOutputJournal journal, Output output, SenderBuffer<T> senderBuffer);
    }

    private final StreamOutputJournal journal;
    private final Output output;
    private final SenderBuffer<T> senderBuffer;
    private final int batchSize;
    private volatile boolean readingPermitted = true;

    @Inject
    public StreamOutputJournalReader(@Assisted StreamOutputJournal journal,
                                     @Assisted Output output,
                                     @Assisted SenderBuffer<T> senderBuffer) {
        this.journal = journal;
        this.output = output;
        this.senderBuffer = senderBuffer;
        // The batch size is read once here from the output's own configuration, so a changed value
        // only takes effect in a new reader.
        this.batchSize = SenderConfiguration.fromConfiguration(new Configuration(output.getConfiguration())).getReadBatchSize();
    }

    public void setReadingPermitted(boolean readingPermitted) {
        this.readingPermitted = readingPermitted;
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            if (!readingPermitted) {
                TimeUnit.MILLISECONDS.sleep(IDLE_WAIT_MILLIS);
                continue;
            }
            // Asks for at most batchSize entries, starting where the journal's read position
            // currently stands.
            final List<Journal.JournalReadEntry> entries = journal.read(batchSize);
            if (entries.isEmpty()) {
                TimeUnit.MILLISECONDS.sleep(IDLE_WAIT_MILLIS);
                continue;
            }
            for (Journal.JournalReadEntry entry : entries) {
                // Stays null when decoding throws; the null is then published like any other
                // message.
                Message message = null;
                try {
                    message = JournalMessageCodec.decode(entry.getPayload());
                } catch (Exception e) {
                    LOG.error("Skipping unreadable journal entry {} of output [{}/{}]", entry.getOffset(), output.getTitle(), output.getId(), e);
                }
                // Publishing the null message too lets the unreadable entry's offset pass through
                // the buffer in order with its neighbours. A false result from publish ends run,
                // and with it the service.
                if (!senderBuffer.publish(message, entry.getOffset())) {
                    return;
                }
            }
        }
    }

    @Override
    protected void triggerShutdown() {
        // Clearing the permit only makes the loop idle; the loop itself stops once isRunning turns
        // false.
        readingPermitted = false;
    }

    @Override
    protected String serviceName() {
        return "stream-output-journal-reader-" + output.getId();
    }
}
