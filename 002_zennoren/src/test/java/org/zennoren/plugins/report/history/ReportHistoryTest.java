/*
 * Builds ReportHistory values step by step and checks how attempts are replaced, added and read
 * for their asset.
 */
package org.zennoren.plugins.report.history;

import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** How a report job's history moves through its attempts. */
class ReportHistoryTest {
    @Test
    void aFailedAttemptKeepsItsNumberAndStartAndReplacesTheRunningOne() {
        // Attempt number 1, whose start time the failure must keep.
        final AttemptRunning running = AttemptRunning.create(1);
        final ReportHistory history = ReportHistory.createStarting("5f0c5a0e2f8e4c0001a1b2c3", "report")
                .toRunning(java.util.Optional.empty(), Set.of("a@example.org"), running);

        // updateAttempt applies the function to the existing attempt 1; the third argument, with
        // message unused, is not expected to appear.
        final ReportHistory failed = history.toFailure()
                .updateAttempt(1, attempt -> attempt.toFailure("boom"), AttemptFailure.create(history.generatedAt(), 1, "unused"));

        assertThat(failed.status()).isEqualTo(ReportStatus.FAILURE);
        assertThat(failed.attempts()).singleElement().isInstanceOfSatisfying(AttemptFailure.class, failure -> {
            assertThat(failure.message()).isEqualTo("boom");
            assertThat(failure.started()).isEqualTo(running.started());
            assertThat(failure.runtime()).isPresent();
        });
        assertThat(failed.hasAsset()).isFalse();
    }

    @Test
    void theAssetIsTakenFromTheLatestAttemptThatHasOne() {
        // With no attempts yet, each updateAttempt adds its third argument, so attempts 1 to 3
        // come from those values.
        final ReportHistory history = ReportHistory.createStarting("5f0c5a0e2f8e4c0001a1b2c3", "report")
                .updateAttempt(1, a -> a, AttemptSuccess.create(ReportHistoryUtils.now(), 1, "first-asset"))
                .updateAttempt(2, a -> a, AttemptDeliveryFailure.create(ReportHistoryUtils.now(), 2, "no mail", "second-asset"))
                .updateAttempt(3, a -> a, AttemptRunning.create(3));

        // Attempt 3 has no asset, so the asset of attempt 2 wins over that of attempt 1.
        assertThat(history.asset()).contains("second-asset");
    }
}
