/*
 * Runs one retention pass of the hot-warm orchestrator over a two-index set whose lifetimes are
 * all zero. Setup stands up a warm copy of one index: expiring_1 is made read-only, snapshotted
 * into the warm repository, and restored under its own name, so the adapter lists it as a
 * searchable snapshot. expiring_2 stays as the write index. The host is built once for the class
 * and closed after all tests.
 */
package org.zennoren.plugins.datatiering;

import java.nio.file.Path;

import org.graylog2.datatiering.DataTieringOrchestrator;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.Indices;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.FsRepository;

import static org.assertj.core.api.Assertions.assertThat;

/** The host's retention run over a hot-warm index set, through the orchestrator the module binds. */
class HotWarmDataTieringOrchestratorTest {
    @TempDir
    static Path dataDir;

    private static DataTieringHost host;

    @BeforeAll
    static void startHost() {
        host = new DataTieringHost(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.host.close();
    }

    @Test
    void deletesIndicesPastTheirLifetimeWithTheirSnapshotAndKeepsTheWriteIndex() throws Exception {
        // Hot, minimum and maximum lifetimes of zero let any index count as past its lifetime as
        // soon as any time has gone by.
        final HotWarmDataTieringConfig config = HotWarmDataTieringConfig.builder()
                .indexHotLifetimeMin(Period.ZERO)
                .indexLifetimeMin(Period.ZERO)
                .indexLifetimeMax(Period.ZERO)
                .warmTierEnabled(true)
                .warmTierRepositoryName("warm")
                .build();
        final Indices indices = host.host.getInstance(Indices.class);
        final TestIndexSet indexSet = new TestIndexSet(IndexSetConfig.builder().title("t").creationDate(DateTime.now())
                .indexPrefix("expiring").dataTieringConfig(config).build(), indices);
        indices.create("expiring_1", indexSet);
        indices.create("expiring_2", indexSet);
        indices.setReadOnly("expiring_1");
        // The repository must be saved before createSnapshot, which looks up that repository's
        // snapshot map.
        host.adapter.saveRepository(new FsRepository("warm", "/srv/warm"));
        host.adapter.createSnapshot("warm", "expiring_1", "expiring_1");
        host.adapter.restoreSnapshot("warm", "expiring_1", "expiring_1", "expiring_1");
        // The short pause moves wall-clock time past the creation of both indices.
        Thread.sleep(5);

        host.host.getInstance(DataTieringOrchestrator.class).retain(indexSet);

        assertThat(indices.exists("expiring_1")).isFalse();
        assertThat(host.adapter.getSnapshot("warm", "expiring_1")).isEmpty();
        // expiring_2 is the newest managed index and so carries the write alias in TestIndexSet;
        // the test expects it to survive the run.
        assertThat(indices.exists("expiring_2")).isTrue();
    }
}
