/*
 * Calls the migration's attemptsOf on old-format history entries and checks what it yields for the
 * SUCCESS, FAILURE and RUNNING statuses.
 */
package org.zennoren.plugins.report.migrations;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.report.history.AttemptFailure;
import org.zennoren.plugins.report.history.AttemptSuccess;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** An old history entry becomes one attempt, chosen by its status. */
class V20240419081600_MigrateReportHistoryToNewFormatTest {
    @Test
    void anOldEntryBecomesOneAttemptByItsStatus() {
        // Old entries keep asset and message at top level; these must show up in the produced
        // attempt.
        final Document success = new Document("status", "SUCCESS").append("asset", "file-1").append("generated_at", "2024-01-01T00:00:00Z");
        final Document failure = new Document("status", "FAILURE").append("message", "no widgets");
        final Document running = new Document("status", "RUNNING");

        assertThat(attemptOf(success)).containsEntry("type", AttemptSuccess.TYPE).containsEntry("asset", "file-1");
        assertThat(attemptOf(failure)).containsEntry("type", AttemptFailure.TYPE).containsEntry("message", "no widgets");
        // RUNNING yields no attempt at all.
        assertThat(V20240419081600_MigrateReportHistoryToNewFormat.attemptsOf(running)).isEmpty();
    }

    /**
     * Asserts that the entry gives exactly one attempt and returns it.
     */
    private static Document attemptOf(Document entry) {
        final List<Document> attempts = V20240419081600_MigrateReportHistoryToNewFormat.attemptsOf(entry);
        assertThat(attempts).hasSize(1);
        return attempts.get(0);
    }
}
