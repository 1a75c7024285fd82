package org.zennoren.plugins.datalake.migration;

import java.util.List;

import org.graylog2.shared.journal.Journal;
import org.graylog2.shared.journal.LocalKafkaJournal;

public final class JournalMigrator {

    /**
     * Migrates entries from an old {@link LocalKafkaJournal} to a new {@link Journal} implementation.
     *
     * @param oldJournal the old Kafka based journal
     * @param newJournal the new journal implementation
     * @param batchSize the number of entries to migrate at once
     * @return number of migrated entries
     */
    public static long migrate(LocalKafkaJournal oldJournal, Journal newJournal, int batchSize) {
        long migrated = 0;
        // Starts at the old journal's read position, so entries already read there are not copied
        // again.
        long currentOffset = oldJournal.getNextReadOffset();
        // The end is read once; entries appended to the old journal during the migration are not
        // copied.
        long endOffset = oldJournal.getLogEndOffset();

        while (currentOffset < endOffset) {
            // Never reads past the captured end. With batchSize 500 and 120 entries left, it reads
            // 120.
            long readSize = Math.min(batchSize, endOffset - currentOffset);
            List<Journal.JournalReadEntry> batch = oldJournal.read(currentOffset, readSize, true);
            // An empty read stops the loop so it does not retry the same offset forever.
            if (batch.isEmpty()) {
                break;
            }

            long highestOffset = batch.stream()
                    .mapToLong(Journal.JournalReadEntry::getOffset)
                    .max()
                    .orElse(currentOffset);

            List<Journal.Entry> newEntries = batch.stream()
                    .map(e -> newJournal.createEntry(e.getIdBytes(), e.getPayload()))
                    .toList();

            newJournal.write(newEntries);
            migrated += newEntries.size();

            // Acknowledge the last processed offset on old filesystem journal
            oldJournal.markJournalOffsetCommitted(highestOffset);
            oldJournal.flush();

            // Continues after the highest offset returned, which also skips gaps in the old
            // offsets.
            currentOffset = highestOffset + 1;
        }

        return migrated;
    }
}
