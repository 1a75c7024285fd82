/*
 * Starts a host with the files module and checks how DetectorService stores detector configs and
 * thresholded random cut forest states, and how TRCFDetector behaves fresh and restored. Each test
 * trains a detector by feeding it a repeating series and saves its snapshot state through the
 * service. Where a detector is restored, it is compared with the original by feeding both the same
 * further inputs and requiring equal results. Every test uses its own event definition id within
 * the host shared by the class.
 */
package org.zennoren.plugins.rcf;

import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestState;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.rcf.config.DetectorConfig;
import org.zennoren.plugins.rcf.config.ForestConfig;
import org.zennoren.plugins.rcf.model.AnomalyInput;
import org.zennoren.plugins.rcf.model.AnomalyResult;
import org.zennoren.plugins.rcf.model.RCFType;
import org.zennoren.plugins.rcf.park.TRCFDetector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** Detector configs and trained forest states stored through the file service as the host joins it. */
class DetectorServiceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Taken from the injector once the host has started, and shared by all tests.
     */
    private static DetectorService detectorService;
    /**
     * Used only to count the stored entity state files by their metadata.
     */
    private static FileService fileService;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new FilesModule()));
        host.start();
        detectorService = host.getInstance(DetectorService.class);
        fileService = host.getInstance(FileService.class);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * A PARKSERVICES config for the given event definition: shingle size 4, 30 trees, sample size
     * 64, results ready after 16 points, and a fixed random seed of 42 so that detectors fed the
     * same inputs can be compared.
     */
    private static DetectorConfig newConfig(String eventDefinitionId) {
        return DetectorConfig.builder()
                .eventDefinitionId(eventDefinitionId)
                .rcfType(RCFType.PARKSERVICES)
                .forestConfig(ForestConfig.builder().shingleSize(4).numberOfTrees(30).sampleSize(64)
                        .outputAfter(16).randomSeed(42L).build())
                .build();
    }

    /**
     * Feeds points from inclusive to exclusive, one value per point cycling 10, 11, 12, 13, 14,
     * with a timestamp of 1000 ms times the index; for example index 7 gives value 12 at 7000.
     * Returns the results in feed order.
     */
    private static List<AnomalyResult> feed(TRCFDetector detector, int from, int to) {
        final List<AnomalyResult> results = new ArrayList<>();
        for (int i = from; i < to; i++) {
            results.add(detector.process(new AnomalyInput(new double[]{10 + (i % 5)}, 1_000L * i)));
        }
        return results;
    }

    @Test
    void aDetectorRestoredFromItsSavedStateGoesOnWhereItStopped() {
        final DetectorConfig config = detectorService.saveConfig(newConfig("def-restore"));
        final TRCFDetector trained = new TRCFDetector(config);
        feed(trained, 0, 100);

        // Saving the state returns a new config carrying the state id, and a lookup by event
        // definition id is expected to find exactly that config.
        final DetectorConfig withState = detectorService.saveTRCFState(config, trained.getTRCFSnapshot().state());
        assertThat(withState.stateId()).isPresent();
        assertThat(detectorService.findConfigByEventDefinitionId("def-restore")).contains(withState);

        final ThresholdedRandomCutForestState loaded = detectorService.loadTRCFState(withState.stateId().get());
        // The restored detector starts from the state after 100 points.
        final TRCFDetector restored = new TRCFDetector(withState, loaded);

        // The restored detector is fed points 100 to 119 first, then the original the same points;
        // both must give equal results point by point.
        assertThat(feed(restored, 100, 120)).isEqualTo(feed(trained, 100, 120));
    }

    @Test
    void aFreshForestIsNotReadyBeforeOutputAfterAndFlagsASpikeAfterSteadyInput() {
        final TRCFDetector detector = new TRCFDetector(newConfig("def-spike"));

        // The first point is not ready, since outputAfter is 16.
        assertThat(detector.process(new AnomalyInput(new double[]{10}, 0)).ready()).isFalse();
        final List<AnomalyResult> steady = feed(detector, 1, 200);
        // 500 at timestamp 200000 continues the series at index 200, far above the steady 10 to 14
        // range.
        final AnomalyResult spike = detector.process(new AnomalyInput(new double[]{500}, 200_000L));

        assertThat(steady.getLast().ready()).isTrue();
        assertThat(spike.isAnomaly()).isTrue();
        assertThat(spike.grade()).isPositive();
    }

    @Test
    void anEntityKeepsOnlyItsNewestStateAndOtherEntitiesHaveNone() {
        final DetectorConfig config = detectorService.saveConfig(newConfig("def-entities"));
        final TRCFDetector detector = new TRCFDetector(config);
        feed(detector, 0, 40);
        detectorService.saveTRCFEntityState(config, "alice", detector.getTRCFSnapshot().state());
        feed(detector, 40, 80);
        // Saved again after 80 points for the same entity; the test expects this to replace the
        // earlier file.
        detectorService.saveTRCFEntityState(config, "alice", detector.getTRCFSnapshot().state());

        // Exactly one file carries both this config id and entity alice as metadata.
        assertThat(fileService.findAllWithMetadata(Map.of("config_id", config.id(), "entity", "alice"))).hasSize(1);
        final TRCFDetector restored = new TRCFDetector(config, detectorService.loadTRCFEntityState(config.id(), "alice"));
        // The loaded state must be the newer one, so the restored detector matches the original
        // over points 80 to 89.
        assertThat(feed(restored, 80, 90)).isEqualTo(feed(detector, 80, 90));
        // An entity that never had state saved loads as null.
        assertThat(detectorService.loadTRCFEntityState(config.id(), "bob")).isNull();
    }

    @Test
    void clearingTheStateDropsOnlyTheReference() {
        final DetectorConfig config = detectorService.saveConfig(newConfig("def-clear"));
        final TRCFDetector detector = new TRCFDetector(config);
        feed(detector, 0, 20);
        final DetectorConfig withState = detectorService.saveTRCFState(config, detector.getTRCFSnapshot().state());

        final DetectorConfig cleared = detectorService.clearPersistedState(withState);

        assertThat(cleared.stateId()).isEmpty();
        // The stored config found by its event definition id has lost its state id as well.
        assertThat(detectorService.findConfigByEventDefinitionId("def-clear").orElseThrow().stateId()).isEmpty();
        // The state saved before is still loadable through the old id.
        assertThat(detectorService.loadTRCFState(withState.stateId().get())).isNotNull();
    }
}
