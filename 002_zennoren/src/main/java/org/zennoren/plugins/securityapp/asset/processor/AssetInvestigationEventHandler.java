package org.zennoren.plugins.securityapp.asset.processor;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Set;

import org.graylog2.events.ClusterEventBus;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.asset.events.AssetDeleted;
import org.zennoren.plugins.securityapp.asset.processor.model.DBRiskThresholdInvestigationService;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskThresholdInvestigation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the links between assets and the investigations that their risk score events opened: a
 * deleted asset's link goes, so its investigation is no longer fed by asset events.
 */
@Singleton
public class AssetInvestigationEventHandler extends AbstractIdleService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetInvestigationEventHandler.class);

    private final DBRiskThresholdInvestigationService investigationLinks;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public AssetInvestigationEventHandler(DBRiskThresholdInvestigationService investigationLinks, ClusterEventBus clusterEventBus) {
        this.investigationLinks = investigationLinks;
        this.clusterEventBus = clusterEventBus;
    }

    @Override
    protected void startUp() {
        clusterEventBus.registerClusterEventSubscriber(this);
    }

    @Override
    protected void shutDown() {
        clusterEventBus.unregister(this);
    }

    // Scored events that name assets (RiskScoreEventModifier) are added to the investigations linked to those assets.
    // The investigations service is there only where the investigations module is installed, so it is injected
    // optionally.
    private AssetAutoInvestigationService autoInvestigationService;

    @com.google.inject.Inject(optional = true)
    void setAutoInvestigationService(AssetAutoInvestigationService autoInvestigationService) {
        this.autoInvestigationService = autoInvestigationService;
    }

    /** Adds the event to each investigation linked to one of the assets, once per investigation. */
    public void queueEventForInvestigations(EventDto event, Set<String> assetIds, String eventDefinitionId) {
        if (autoInvestigationService == null || assetIds.isEmpty()) {
            return;
        }
        investigationLinks.getForAssets(assetIds).values().stream()
                .map(RiskThresholdInvestigation::investigationId)
                .distinct()
                .forEach(investigationId -> autoInvestigationService.addEventToInvestigation(investigationId, event));
        LOG.debug("Added event [{}] of definition [{}] to the investigations of assets {}.", event.id(), eventDefinitionId, assetIds);
    }

    @Subscribe
    public void handleAssetDeleted(AssetDeleted event) {
        for (RiskThresholdInvestigation link : investigationLinks.getForAssets(event.ids()).values()) {
            if (link.ownerEventDefinitionId() != null) {
                investigationLinks.delete(link.ownerEventDefinitionId(), link.assetId());
                LOG.debug("Unlinked deleted asset [{}] from investigation [{}].", link.assetId(), link.investigationId());
            }
        }
    }
}
