// Stand-in for the host server's message journal: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.journal;

import java.util.List;
import java.util.Optional;

/** An append-only log of entries with read and committed offsets. */
public interface Journal {

    Entry createEntry(byte[] idBytes, byte[] messageBytes);

    /** Appends the entries; returns the offset of the last one. */
    long write(List<Entry> entries);

    /** Reads up to requestedMaximumCount entries from the next read offset on. */
    List<JournalReadEntry> read(long requestedMaximumCount);

    /** Entries up to and including this offset may be dropped. */
    void markJournalOffsetCommitted(long offset);

    void flush();

    long getNextReadOffset();

    /** Long.MIN_VALUE while nothing was committed. */
    long getCommittedOffset();

    /** Percent of the journal's maximum size in use, if known. */
    Optional<Double> getJournalUtilization();

    class Entry {
        private final byte[] idBytes;
        private final byte[] messageBytes;

        public Entry(byte[] idBytes, byte[] messageBytes) {
            this.idBytes = idBytes;
            this.messageBytes = messageBytes;
        }

        public byte[] getIdBytes() {
            return idBytes;
        }

        public byte[] getMessageBytes() {
            return messageBytes;
        }
    }

    class JournalReadEntry {
        private final byte[] idBytes;
        private final byte[] payload;
        private final long offset;

        public JournalReadEntry(byte[] idBytes, byte[] payload, long offset) {
            this.idBytes = idBytes;
            this.payload = payload;
            this.offset = offset;
        }

        public byte[] getIdBytes() {
            return idBytes;
        }

        public byte[] getPayload() {
            return payload;
        }

        public long getOffset() {
            return offset;
        }
    }
}
