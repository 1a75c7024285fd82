/*
 * Adapts a parkservices ThresholdedRandomCutForest to the AnomalyDetector interface. The
 * constructor either restores the forest from saved state or builds a new one from the detector's
 * ForestConfig. Each process call feeds one input vector and its timestamp into the forest, which
 * updates the model, and turns the returned descriptor into an AnomalyResult. getTRCFSnapshot maps
 * the live forest back to persistable state and pairs it with the config, so a snapshot reflects
 * every input processed up to that call.
 */
package org.zennoren.plugins.rcf.park;

import com.amazon.randomcutforest.parkservices.AnomalyDescriptor;
import com.amazon.randomcutforest.parkservices.ThresholdedRandomCutForest;
import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestMapper;
import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestState;

import org.zennoren.plugins.rcf.config.DetectorConfig;
import org.zennoren.plugins.rcf.config.ForestConfig;
import org.zennoren.plugins.rcf.model.AnomalyDetector;
import org.zennoren.plugins.rcf.model.AnomalyInput;
import org.zennoren.plugins.rcf.model.AnomalyResult;
import org.zennoren.plugins.rcf.model.TRCFDetectorSnapshot;
import org.graylog2.plugin.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time-series RCF detector based on the parkservices {@link ThresholdedRandomCutForest}.
 */
public class TRCFDetector implements AnomalyDetector {
    private static final Logger LOG = LoggerFactory.getLogger(TRCFDetector.class);

    // maps between the forest model and its persistable state
    private static final ThresholdedRandomCutForestMapper MAPPER = new ThresholdedRandomCutForestMapper();


    /*
        Start with a single dimension stream for our metric data
     */
    private static final int NUM_FEATURES = 1;

    private final DetectorConfig config;

        private final ThresholdedRandomCutForest trcf;

    public TRCFDetector(DetectorConfig config) {
        this(config, null);
    }
    /**
     * When state is given, the ForestConfig is not used to build the model, so the restored forest
     * keeps the settings stored in its state even if the config has changed since.
     */
    public TRCFDetector(DetectorConfig config, ThresholdedRandomCutForestState trcfState) {
        this.config = config;

        if (trcfState != null) {
            trcf = MAPPER.toModel(trcfState);
        } else {
            // generate a new forest from scratch
            final ForestConfig forestConfig = config.forestConfig();

            // With internal shingling the forest's dimension count is the per-input width times
            // the shingle size, so each process call passes NUM_FEATURES values and the forest
            // keeps the previous ones; for example, shingle size 8 gives 1 * 8 = 8 dimensions.
            var dimensions = NUM_FEATURES * forestConfig.shingleSize();

            final ThresholdedRandomCutForest.Builder rcfBuilder = ThresholdedRandomCutForest.builder() //
                    .internalShinglingEnabled(true) //
                    // this many dimensions in
                    .dimensions(dimensions).shingleSize(forestConfig.shingleSize()) //
                    .numberOfTrees(forestConfig.numberOfTrees()) //
                    .sampleSize(forestConfig.sampleSize()) //
                    .outputAfter(forestConfig.outputAfter()) //
            ;

            // A fixed seed makes tree construction repeatable across runs; without one, the
            // builder's default seeding is kept.
            if (forestConfig.randomSeed().isPresent()) {
                rcfBuilder.randomSeed(forestConfig.randomSeed().get());
            } // else use the default

            trcf = rcfBuilder.build();

        }
    }

    @Override
    public String id() {
        return config.id();
    }

    @Override
    public DetectorConfig config() {
        return config;
    }

    @Override
    public AnomalyResult process(AnomalyInput anomalyInput) {
        final AnomalyDescriptor r = trcf.process(anomalyInput.vector(), anomalyInput.timestamp());

        double score = r.getRCFScore();
        // this uses the thresholder attached to the anomaly descriptor
        double grade = r.getAnomalyGrade();
        // The grade comes from the thresholder inside the forest; any grade above zero counts as
        // an anomaly, and grade 0 means the point was not flagged.
        boolean anomaly = grade > 0;
        LOG.debug("Process input {}, score {}, grade {}, isAnomaly {}", anomalyInput.vector(), score, grade, anomaly);

        // Readiness is read from the inner forest, which stays not ready until outputAfter points
        // have been processed; the threshold slot is filled with NaN here rather than taken from
        // the descriptor.
        return new AnomalyResult(trcf.getForest().isOutputReady(), score, grade, anomaly, Double.NaN);
    }


    public TRCFDetectorSnapshot getTRCFSnapshot() {
        // The snapshot time is the wall-clock UTC time of this call, not the timestamp of the last
        // processed input.
        return new TRCFDetectorSnapshot(config, MAPPER.toState(trcf), Tools.nowUTC().getMillis());
    }

}
