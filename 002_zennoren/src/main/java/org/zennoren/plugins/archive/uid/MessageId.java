package org.zennoren.plugins.archive.uid;

import com.google.auto.value.AutoValue;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.nio.ByteBuffer;

/**
 * Immutable message ID encoded with event timestamp, process timestamp, node ID, and a sequence number.
 */
@AutoValue
public abstract class MessageId {
    /**
     * 8 + 8 + 2 + 2 = 20 bytes.
     */
    private static final int BYTE_SIZE = (2 * Long.BYTES) // eventTs + processTs
            + 2 * Short.BYTES; // node + sequence

    public abstract long eventTs();
    public abstract long processTs();
    public abstract short node();
    public abstract short sequence();

    public static MessageId create(final long eventTs, final long processTs, final short node, final short sequence) {
        return new AutoValue_MessageId(eventTs, processTs, node, sequence);
    }

    /**
     * Creates instance from ByteBuffer. If passed buffer is not BYTE_SIZE bytes long, {@link
     * IllegalArgumentException} will be thrown.
     *
     * @param buf The buffer with the data to set
     * @return {@link MessageId} instance
     */
    public static MessageId create(final ByteBuffer buf) {
        // rewind moves position to 0, so the buffer is always read from its start. remaining()
        // then equals the limit, which must be exactly 20.
        buf.rewind();
        if (buf.remaining() != BYTE_SIZE) {
            throw new IllegalArgumentException("Invalid byte size for message ID buffer!");
        }

        return MessageId.create(buf.getLong(), buf.getLong(), buf.getShort(), buf.getShort());
    }

    /**
     * Big-endian layout: bytes 0-7 are eventTs, 8-15 processTs, 16-17 node and 18-19 sequence.
     * This matches the read order in create(ByteBuffer) with a default big-endian buffer.
     */
    public byte[] toBytes() {
        final byte[] outputArray = new byte[BYTE_SIZE];
        System.arraycopy(Longs.toByteArray(eventTs()), 0, outputArray, 0, Long.BYTES);
        System.arraycopy(Longs.toByteArray(processTs()), 0, outputArray, Long.BYTES, Long.BYTES);
        System.arraycopy(Shorts.toByteArray(node()), 0, outputArray, Long.BYTES * 2, Short.BYTES);
        System.arraycopy(Shorts.toByteArray(sequence()), 0, outputArray, Long.BYTES * 2 + Short.BYTES, Short.BYTES);

        return outputArray;
    }
}
