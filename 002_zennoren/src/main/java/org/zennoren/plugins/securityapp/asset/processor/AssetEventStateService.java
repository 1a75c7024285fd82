/*
 * Stores the state that asset event definitions keep between runs, one entry per event definition
 * id, by delegating reads and writes to `DBAssetEventStateService`. Once `startUp()` has run, the
 * service also listens on the cluster event bus for `AssetDeleted`. When that event arrives, it
 * strips the deleted asset ids from each risk score threshold state that records them.
 * `shutDown()` stops the listening.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.graylog2.events.ClusterEventBus;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.processor.model.AssetEventProcessorState;
import org.zennoren.plugins.securityapp.asset.processor.model.DBAssetEventStateService;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the asset event definitions remember between runs. A deleted asset leaves the states, so an
 * asset created again later counts as new.
 */
@Singleton
public class AssetEventStateService extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventStateService.class);

    private final DBAssetEventStateService dbStateService;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public AssetEventStateService(DBAssetEventStateService dbStateService, ClusterEventBus clusterEventBus) {
        this.dbStateService = dbStateService;
        this.clusterEventBus = clusterEventBus;
    }

    @Override
    protected void startUp() {
        // `handleAssetDeleted` is called only between `startUp()` and `shutDown()`. Deletions
        // posted while the service is stopped leave their ids in the stored states.
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    @Override
    protected void shutDown() {
        clusterEventBus.unregister(this);
    }

    public Optional<AssetEventProcessorState> getState(String eventDefinitionId) {
        return dbStateService.getByEventDefinitionId(eventDefinitionId);
    }

    public void saveState(AssetEventProcessorState state) {
        dbStateService.save(state);
    }

    @Subscribe
    public void handleAssetDeleted(AssetDeleted event) {
        final List<AssetEventProcessorState> states;
        // The stream is drained into a list and closed before any save, so no stream over the
        // states is still open while they are being written.
        try (Stream<AssetEventProcessorState> stream = dbStateService.streamThresholdStatesForAssetIds(event.ids())) {
            states = stream.toList();
        }
        for (AssetEventProcessorState state : states) {
            // Only threshold states carry per-asset scores. Any other state subtype that the query
            // returns is left as it is.
            if (state instanceof RiskScoreThresholdState thresholdState) {
                // The scores are copied into a new map, so the removal works on that copy and the
                // stored state changes only through the `save()` below.
                final Map<String, Double> scores = new HashMap<>(thresholdState.assetRiskScores());
                // `removeAll` returns true only when at least one key was removed, so a state is
                // rewritten only if it changed. For example, scores {a1=80, a2=40} with deleted
                // ids [a2] are saved as {a1=80}, while deleted ids [a3] cause no write.
                if (scores.keySet().removeAll(event.ids())) {
                    dbStateService.save(thresholdState.toBuilder().assetRiskScores(scores).build());
                    LOG.debug("Removed deleted assets {} from the state of event definition [{}].", event.ids(), state.eventDefinitionId());
                }
            }
        }
    }
}
