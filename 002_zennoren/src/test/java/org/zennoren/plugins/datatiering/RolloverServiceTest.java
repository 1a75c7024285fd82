/*
 * Checks which indices RolloverService picks for the warm tier in one index set with a one-day hot
 * lifetime and a 30-to-40-day lifetime. The host, the four tier_ indices and the service are built
 * once for the class. The tests share the host clock and run in no fixed order, so each test sets
 * the clock first. The last test checks that a rollover requested without a licence leaves no
 * running system job.
 */
package org.zennoren.plugins.datatiering;

import java.nio.file.Path;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.rollover.RolloverService;

import static org.assertj.core.api.Assertions.assertThat;

/** Which indices of an index set are due for the warm tier, and that no rollover runs without a licence. */
class RolloverServiceTest {
    @TempDir
    static Path dataDir;

    private static DataTieringHost host;
    private static TestIndexSet indexSet;
    private static RolloverService service;
    /**
     * The tests expect an index to be due only once it is older than the one-day hot lifetime and
     * still younger than the 30-day minimum lifetime.
     */
    private static final HotWarmDataTieringConfig CONFIG = HotWarmDataTieringConfig.builder()
            .indexHotLifetimeMin(Period.days(1))
            .indexLifetimeMin(Period.days(30))
            .indexLifetimeMax(Period.days(40))
            .warmTierEnabled(true)
            .warmTierRepositoryName("warm")
            .build();

    @BeforeAll
    static void startHost() {
        host = new DataTieringHost(dataDir);
        final Indices indices = host.host.getInstance(Indices.class);
        indexSet = new TestIndexSet(IndexSetConfig.builder().title("t").creationDate(DateTime.now()).indexPrefix("tier").dataTieringConfig(CONFIG).build(), indices);
        // tier_0 has no closing date and takes the creation date of tier_1; tier_1 was reopened;
        // tier_2 is closed; tier_3 is the write index
        for (int i = 0; i <= 3; i++) {
            indices.create("tier_" + i, indexSet);
        }
        indices.setReadOnly("tier_1");
        indices.markIndexReopened("tier_1");
        indices.setReadOnly("tier_2");
        // The service is taken from the injector, so it is wired with the host's bindings,
        // including the settable clock.
        service = host.host.getInstance(RolloverService.class);
    }

    @AfterAll
    static void stopHost() {
        host.host.close();
    }

    @Test
    void closedIndicesPastTheHotLifetimeAreDueExceptReopenedAndWriteIndices() {
        // Three days on is past the one-day hot lifetime and well inside 30 days.
        host.now.set(DateTime.now().plusDays(3));

        // tier_1 is left out as reopened and tier_3 as the write index; the expected order of the
        // other two is checked exactly.
        assertThat(service.getRolloverCandidates(indexSet, CONFIG)).containsExactly("tier_2", "tier_0");
    }

    @Test
    void indicesWithinTheHotLifetimeOrPastTheLifetimeAreNotDue() {
        // Twelve hours is still inside the one-day hot lifetime.
        host.now.set(DateTime.now().plusHours(12));
        assertThat(service.getRolloverCandidates(indexSet, CONFIG)).isEmpty();

        // Thirty-one days is past the 30-day minimum lifetime, so no index is expected to go to
        // warm.
        host.now.set(DateTime.now().plusDays(31));
        assertThat(service.getRolloverCandidates(indexSet, CONFIG)).isEmpty();
    }

    @Test
    void submitsNoRolloverWithoutAnEnterpriseLicence() {
        host.now.set(DateTime.now().plusDays(3));

        service.rollover(indexSet, CONFIG);

        // The licence module is installed, but no licence is, so no rollover job is expected to
        // start.
        assertThat(host.host.getInstance(LegacySystemJobManager.class).getRunningJobs()).isEmpty();
    }
}
