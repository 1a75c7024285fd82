/*
 * Reads the sender buffer settings from an output's configuration and checks their limits. The
 * same keys and defaults describe the configuration form. Values below their minimums are raised
 * to the minimum, and the ring size is rounded up to a power of two.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender;

import java.util.List;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;

/**
 * The sender buffer settings of a journaled output: the ring size (rounded up to a power of two),
 * the number of sender threads, and how many journal entries are read at once.
 */
public class SenderConfiguration {
    /**
     * These keys are shared by fromConfiguration and configurationFields.
     */
    public static final String CK_SEND_BUFFER_SIZE = "send_buffer_size";
    public static final String CK_SEND_BUFFER_SENDERS = "send_buffer_senders";
    public static final String CK_JOURNAL_READ_BATCH_SIZE = "journal_read_batch_size";

    private final int sendBufferSize;
    private final int sendBufferSenders;
    private final int readBatchSize;

    private SenderConfiguration(int sendBufferSize, int sendBufferSenders, int readBatchSize) {
        this.sendBufferSize = sendBufferSize;
        this.sendBufferSenders = sendBufferSenders;
        this.readBatchSize = readBatchSize;
    }

    public static SenderConfiguration fromConfiguration(Configuration configuration) {
        // A size of 1 would round to 0 below, so the floor is 2.
        final int size = Math.max(2, configuration.getInt(CK_SEND_BUFFER_SIZE, 512));
        // This rounds up to a power of two: 600 gives 599, whose highest one-bit is 512, shifted
        // to 1024. The value 512 gives 511, then 256, shifted back to 512.
        return new SenderConfiguration(Integer.highestOneBit(size - 1) << 1,
                Math.max(1, configuration.getInt(CK_SEND_BUFFER_SENDERS, 1)),
                Math.max(1, configuration.getInt(CK_JOURNAL_READ_BATCH_SIZE, 100)));
    }

    /**
     * The defaults here (512, 1 and 100) are the same as those in fromConfiguration.
     */
    public static List<ConfigurationField> configurationFields() {
        return List.of(
                new NumberField(CK_SEND_BUFFER_SIZE, "Send buffer size", 512,
                        "Messages held between the journal and the sender (a power of two)", ConfigurationField.Optional.OPTIONAL,
                        NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_SEND_BUFFER_SENDERS, "Sender threads", 1,
                        "Threads that send messages", ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE),
                new NumberField(CK_JOURNAL_READ_BATCH_SIZE, "Journal read batch size", 100,
                        "Journal entries read at once", ConfigurationField.Optional.OPTIONAL, NumberField.Attribute.ONLY_POSITIVE));
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public int getSendBufferSenders() {
        return sendBufferSenders;
    }

    public int getReadBatchSize() {
        return readBatchSize;
    }
}
