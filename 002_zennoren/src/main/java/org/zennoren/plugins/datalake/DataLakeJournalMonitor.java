/*
 * Compares the Data Lake journal's utilization with the configured threshold and, when the
 * threshold is exceeded, sends a warning notification that shows both values.
 * DataLakeHealthMonitor calls checkJournal on its schedule.
 */
package org.zennoren.plugins.datalake;

import jakarta.inject.Inject;

import org.zennoren.plugins.datalake.output.DataLakeJournalConfig;
import org.graylog2.shared.journal.Journal;

public class DataLakeJournalMonitor {
    /**
     * %.2f%% takes the utilization as a double and %d%% takes the integer threshold, each followed
     * by a literal percent sign.
     */
    public static final String JOURNAL_UTILIZATION_NOTIFICATION_MSG =
            """
            Current journal utilization: %.2f%%
            Configured threshold: %d%%
            
            If journal usage continues to grow, the system may exceed the available buffer capacity, which leads to data loss.
            Consider increasing the size of the journal to ensure sufficient headroom.
            
            For detailed guidance on journal tuning and Data Lake configuration, please refer to our documentation.
            """;
    private final Journal dataLakeJournal;
    private final DataLakeJournalConfig dataLakeJournalConfig;
    private final DataLakeNotificationService notificationService;

    @Inject
    public DataLakeJournalMonitor(
            @DataLakeJournal final Journal dataLakeJournal,
            final DataLakeJournalConfig dataLakeJournalConfig,
            final DataLakeNotificationService notificationService
    ) {
        this.dataLakeJournal = dataLakeJournal;
        this.dataLakeJournalConfig = dataLakeJournalConfig;
        this.notificationService = notificationService;
    }

    public void checkJournal() {
        // An unknown utilization counts as 0, so no warning is sent. Example: 85.5 against a
        // threshold of 80 prints 85.50% and 80%. Exactly 80 does not warn, because the comparison
        // is strict.
        double journalUtilization = dataLakeJournal.getJournalUtilization().orElse(0d);
        int journalUtilizationThreshold = dataLakeJournalConfig.getJournalUtilizationThreshold();
        if (journalUtilization > journalUtilizationThreshold) {
            String message = JOURNAL_UTILIZATION_NOTIFICATION_MSG.formatted(journalUtilization, journalUtilizationThreshold);
            notificationService.journalUtilizationThresholdWarning(message);
        }
    }
}
