/*
 * Keeps one investigation per asset for each event definition whose risk threshold the asset
 * crosses, and records who owns it through DBRiskThresholdInvestigationService.
 * synchronizeInvestigations is the main path: it loads this definition's asset-to-investigation
 * mappings and all owners' records, then passes a single mutable map through the helpers in a
 * fixed order. Assets dropping below the threshold get a note and lose their record, newly
 * matching assets with no record anywhere go on to be created, and existing mappings pointing at
 * missing or closed investigations are dropped. Each created investigation is then stored, and the
 * asset's active security events are attached. addEventToInvestigation is a separate entry point
 * that attaches one event to a known investigation.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.google.common.base.Strings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.EventDto;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.processor.model.DBRiskThresholdInvestigationService;
import org.zennoren.plugins.securityapp.asset.processor.model.DuplicateRiskThresholdInvestigationException;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskThresholdInvestigation;
import org.zennoren.plugins.securityapp.events.RiskScoreRounder;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class AssetAutoInvestigationService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetAutoInvestigationService.class);
    /**
     * Passed as the acting user both when auto-creating investigations and when adding notes, so
     * everything this service writes is attributed to the same name.
     */
    static final String AUTO_INVESTIGATION_SYSTEM_USER = "Asset Event";

    private final InvestigationService investigationService;
    private final SecurityEventService securityEventService;
    private final AssetService assetService;
    /**
     * Stores the ownership records, each linking an asset id to an investigation id and the event
     * definition that created it; lookups exist both per owner and across all owners.
     */
    private final DBRiskThresholdInvestigationService DBRiskThresholdInvestigationService;

    @Inject
    AssetAutoInvestigationService(InvestigationService investigationService, SecurityEventService securityEventService,
                                  AssetService assetService, DBRiskThresholdInvestigationService DBRiskThresholdInvestigationService) {
        this.investigationService = investigationService;
        this.securityEventService = securityEventService;
        this.assetService = assetService;
        this.DBRiskThresholdInvestigationService = DBRiskThresholdInvestigationService;
    }

    /**
     * Returns asset id to investigation id for this event definition after all changes; callers
     * receive the same map the helpers mutated, including mappings reused from duplicate records.
     */
    Map<String, String> synchronizeInvestigations(EventDefinition eventDefinition,
                                                  Map<String, AssetDto> matchingAssets,
                                                  Collection<AssetDto> newlyMatchingAssets,
                                                  Set<String> assetsBelowThreshold,
                                                  double threshold) {
        LOG.debug(
                "Synchronizing investigations for event definition [{}]. matchingAssets={}, newlyMatching={}, droppingBelow={}.",
                eventDefinition.id(),
                matchingAssets.size(),
                newlyMatchingAssets.size(),
                assetsBelowThreshold.size()
        );

        String ownerEventDefinitionId = eventDefinition.id();
        // Both the matching assets and those dropping below the threshold are looked up, so the
        // below-threshold step can find and remove their existing mappings.
        Set<String> relevantAssets = new HashSet<>(matchingAssets.keySet());
        relevantAssets.addAll(assetsBelowThreshold);

        Map<String, String> currentInvestigations = fetchCurrentInvestigations(ownerEventDefinitionId, relevantAssets);
        // Read once before any deletes or saves in this call, so later decisions about newly
        // matching assets use the records as they stood at the start.
        Map<String, RiskThresholdInvestigation> globalInvestigations =
                DBRiskThresholdInvestigationService.getForAssets(relevantAssets);

        // Copied into a mutable map because the helpers below add and remove entries in place and
        // the result is returned to the caller.
        Map<String, String> updatedInvestigations = new HashMap<>(currentInvestigations);

        // Runs before the newly matching assets are examined, so an asset's mapping for this
        // definition is already gone when that loop checks updatedInvestigations.
        removeAssetsBelowThreshold(
                eventDefinition,
                threshold,
                ownerEventDefinitionId,
                assetsBelowThreshold,
                updatedInvestigations
        );

        // A LinkedHashMap keeps the order of newlyMatchingAssets for creation and drops repeats of
        // the same asset id, so at most one investigation is created per asset in a call.
        Map<String, AssetDto> assetsToProcess = new LinkedHashMap<>();
        newlyMatchingAssets.forEach(asset -> {
            String assetId = asset.id();
            // An asset without an id cannot be mapped or recorded, so it is skipped here without
            // logging.
            if (Strings.isNullOrEmpty(assetId)) {
                return;
            }

            String investigationOwnedByCurrentDefinition = updatedInvestigations.get(assetId);
            RiskThresholdInvestigation investigationOwnedByAnotherDefinition =
                    globalInvestigations.get(assetId);

            if (investigationOwnedByCurrentDefinition == null
                    && investigationOwnedByAnotherDefinition == null) {
                // Asset doesn't have an investigation from any event definition yet.
                assetsToProcess.put(assetId, asset);
                return;
            }

            // A record found across all owners takes precedence over this definition's own mapping
            // when choosing which investigation id and owner to report.
            String investigationId = investigationOwnedByAnotherDefinition != null
                    ? investigationOwnedByAnotherDefinition.investigationId()
                    : investigationOwnedByCurrentDefinition;
            String owningDefinition = investigationOwnedByAnotherDefinition != null
                    ? investigationOwnedByAnotherDefinition.ownerEventDefinitionId()
                    : ownerEventDefinitionId;

            // Only a record held by a different definition is logged as a warning; a record owned
            // by this definition, found either way, is logged at debug level and likewise skipped.
            if (investigationOwnedByAnotherDefinition != null
                    && !ownerEventDefinitionId.equals(owningDefinition)) {
                LOG.warn(
                        "Asset [{}] already has investigation [{}] owned by a different event definition [{}]; skipping creation for event definition [{}].",
                        assetId,
                        investigationId,
                        owningDefinition,
                        ownerEventDefinitionId
                );
            } else {
                LOG.debug(
                        "Asset [{}] already has investigation [{}] owned by the current event definition [{}]; skipping re-processing.",
                        assetId,
                        investigationId,
                        ownerEventDefinitionId
                );
            }
        });

        // Runs after assetsToProcess has been decided, so an asset whose mapping is removed here
        // as missing or closed is not given a new investigation until a later call.
        validateExistingInvestigations(matchingAssets, updatedInvestigations, ownerEventDefinitionId);

        if (assetsToProcess.isEmpty()) {
            LOG.debug("No assets require investigation updates for event [{}].", eventDefinition.id());
            return updatedInvestigations;
        }


        // Resolved once per call rather than once per asset, since every investigation created in
        // this run gets the same default status, or none when the value is null.
        String defaultStatusValue = defaultStatusValue();
        assetsToProcess.values().forEach(asset -> handleAsset(
                eventDefinition,
                ownerEventDefinitionId,
                asset,
                updatedInvestigations,
                threshold,
                defaultStatusValue
        ));

        // Keeps only assets that ended up with an id in the map, either newly created or taken
        // from a duplicate record; assets whose creation failed are left out of event
        // synchronization.
        List<AssetDto> assetsWithInvestigations = assetsToProcess.values().stream()
                .filter(asset -> updatedInvestigations.containsKey(asset.id()))
                .collect(Collectors.toList());

        synchronizeOpenEvents(assetsWithInvestigations, updatedInvestigations);

        LOG.debug(
                "Finished synchronizing investigations for event [{}]. totalInvestigations={}.",
                eventDefinition.id(),
                updatedInvestigations.size()
        );

        return updatedInvestigations;
    }

    /**
     * Creates the investigation first and then saves the ownership record, so a concurrent
     * duplicate is detected only at save time. When that happens the fresh investigation is
     * deleted and the asset is mapped to the existing one.
     */
    private void handleAsset(EventDefinition eventDefinition,
                             String ownerEventDefinitionId,
                             AssetDto asset,
                             Map<String, String> investigations,
                             double threshold,
                             @Nullable String defaultStatusValue) {
        String assetId = asset.id();
        if (Strings.isNullOrEmpty(assetId)) {
            LOG.debug("Skipping asset without id for event [{}].", eventDefinition.id());
            return;
        }
        Investigation investigation = null;

        try {
            investigation = investigationService.createInvestigation(
                    buildAutoInvestigationRequest(eventDefinition, asset, threshold, defaultStatusValue),
                    AUTO_INVESTIGATION_SYSTEM_USER
            );
            // A missing or empty id means nothing can be recorded, so neither the ownership record
            // nor the map entry is written for this asset.
            if (investigation == null || Strings.isNullOrEmpty(investigation.id())) {
                LOG.warn(
                        "Auto-created investigation for asset [{}] returned no id within event definition [{}].",
                        assetId,
                        eventDefinition.id()
                );
                return;
            }

            LOG.debug(
                    "Created investigation [{}] for asset [{}] from event definition [{}].",
                    investigation.id(),
                    assetId,
                    eventDefinition.id()
            );

            DBRiskThresholdInvestigationService.save(
                    RiskThresholdInvestigation.create(assetId, investigation.id(), ownerEventDefinitionId)
            );

            // Put only after the save succeeds, so a failed save never leaves a map entry without
            // a stored record.
            investigations.put(assetId, investigation.id());
        } catch (Exception e) {
            // The duplicate check is on the caught exception, so it also covers a duplicate raised
            // by createInvestigation itself; investigation is then still null and
            // deleteDanglingInvestigation does nothing.
            if (e instanceof DuplicateRiskThresholdInvestigationException duplicate) {
                RiskThresholdInvestigation existing = duplicate.existing();
                // The duplicate exception may carry no existing record, so "unknown" is used only
                // for logging and no mapping is added in that case.
                String existingInvestigationId = existing != null ? existing.investigationId() : "unknown";
                String owningEventDefinition = existing != null ? existing.ownerEventDefinitionId() : "unknown";
                LOG.warn(
                        "Asset [{}] already has investigation [{}] owned by event definition [{}]. Skipping creation for event definition [{}].",
                        assetId,
                        existingInvestigationId,
                        owningEventDefinition,
                        eventDefinition.id()
                );
                deleteDanglingInvestigation(investigation, assetId);
                if (existing != null && !Strings.isNullOrEmpty(existing.investigationId())) {
                    investigations.put(assetId, existing.investigationId());
                }
                return;
            }
            // Any other failure is only logged; the asset gets no mapping and is retried on a
            // later call if it still matches.
            LOG.error(
                    "Failed to auto-create investigation for asset [{}] in event definition [{}].",
                    assetId,
                    eventDefinition.id(),
                    e
            );
        }
    }

    /**
     * Returns this definition's mappings from asset id to investigation id, limited to the given
     * assets; this map seeds updatedInvestigations.
     */
    private Map<String, String> fetchCurrentInvestigations(String ownerEventDefinitionId, Set<String> relevantAssets) {
        return DBRiskThresholdInvestigationService.getForOwnerAndAssets(ownerEventDefinitionId, relevantAssets);
    }

    private void removeAssetsBelowThreshold(EventDefinition eventDefinition,
                                            double threshold,
                                            String ownerEventDefinitionId,
                                            Set<String> assetsBelowThreshold,
                                            Map<String, String> updatedInvestigations) {
        if (assetsBelowThreshold.isEmpty()) {
            return;
        }

        // Names are fetched in one batch for all below-threshold assets, even those without a
        // mapping, and are used only to make the note readable.
        Map<String, String> assetNames = assetService.getAssetNames(assetsBelowThreshold);
        assetsBelowThreshold.forEach(assetId -> {
            // remove both returns and drops the mapping, so assets with no investigation for this
            // definition get no note and no record deletion.
            String investigationId = updatedInvestigations.remove(assetId);
            if (investigationId != null) {
                LOG.debug("Removed investigation state for asset [{}] after it dropped below threshold.", assetId);
                addAssetBelowThresholdNote(
                        eventDefinition,
                        assetId,
                        investigationId,
                        threshold,
                        assetNames.get(assetId)
                );
                // The record is deleted by owner and asset, so any record for the same asset held
                // by another definition is left alone.
                DBRiskThresholdInvestigationService.delete(ownerEventDefinitionId, assetId);
            }
        });
    }

    private void validateExistingInvestigations(Map<String, AssetDto> matchingAssets,
                                                Map<String, String> updatedInvestigations,
                                                String ownerEventDefinitionId) {
        // Makes one getById call per matching asset that has a mapping; assets without one are
        // skipped at no cost.
        matchingAssets.forEach((assetId, asset) -> {
            String investigationId = updatedInvestigations.get(assetId);
            if (investigationId == null) {
                return;
            }
            Optional<Investigation> investigation = investigationService.getById(investigationId);
            // An investigation that no longer exists has its mapping and stored record removed,
            // freeing the asset to get a new investigation once it crosses the threshold again.
            if (investigation.isEmpty()) {
                LOG.debug(
                        "Investigation [{}] for asset [{}] is missing. Removing association until the asset exceeds the threshold again.",
                        investigationId,
                        assetId
                );
                updatedInvestigations.remove(assetId);
                DBRiskThresholdInvestigationService.delete(ownerEventDefinitionId, assetId);
                return;
            }

            if (investigationClosed(investigation.get())) {
                LOG.debug(
                        "Investigation [{}] for asset [{}] has been closed. Removing association.",
                        investigationId,
                        assetId
                );
                updatedInvestigations.remove(assetId);
                DBRiskThresholdInvestigationService.delete(ownerEventDefinitionId, assetId);
            }
        });
    }

    /**
     * Attaches the currently active system security events of each given asset to that asset's
     * investigation. Each asset is handled separately, so one failure does not stop the others.
     */
    private void synchronizeOpenEvents(Collection<AssetDto> assetsToSync, Map<String, String> investigations) {
        if (assetsToSync.isEmpty() || investigations.isEmpty()) {
            LOG.debug("Skipping open event synchronization because there are no assets or investigations.");
            return;
        }

        // Narrows the assets to ids that have an investigation, so the event query below is not
        // run for assets that could not receive events.
        Set<String> assetIds = assetsToSync.stream()
                .map(AssetDto::id)
                .filter(id -> id != null && investigations.containsKey(id))
                .collect(Collectors.toSet());

        if (assetIds.isEmpty()) {
            LOG.debug("No overlapping asset ids between matches and investigations. Nothing to synchronize.");
            return;
        }

        List<SecurityEvent> openEvents = securityEventService.findActiveSystemEventsForAssets(assetIds);

        if (openEvents.isEmpty()) {
            LOG.debug("No active security events found for assets {}.", assetIds);
            return;
        }

        // Builds one list per asset from each event's associated assets, keeping only queried ids.
        // An event linked to assets a1 and a3 with assetIds {a1, a2} lands only in a1's list,
        // while an event linked to both a1 and a2 is added to both investigations.
        Map<String, List<SecurityEvent>> eventsByAsset = openEvents.stream()
                .flatMap(event -> event.event().associatedAssets().stream()
                        .filter(assetIds::contains)
                        .map(assetId -> Map.entry(assetId, event)))
                .collect(Collectors.groupingBy(
                        Map.Entry::getKey,
                        Collectors.mapping(Map.Entry::getValue, Collectors.toList())
                ));

        eventsByAsset.forEach((assetId, events) -> {
            String investigationId = investigations.get(assetId);
            if (investigationId == null || events.isEmpty()) {
                LOG.debug("No investigation state or events to add for asset [{}].", assetId);
                return;
            }

            // Failures are caught per asset and logged, so one rejected batch does not stop the
            // remaining assets from being synchronized.
            try {
                LOG.debug(
                        "Adding {} security events to investigation [{}] for asset [{}].",
                        events.size(),
                        investigationId,
                        assetId
                );
                investigationService.addSecurityEvents(investigationId, events);
                LOG.debug("Successfully added events to investigation [{}].", investigationId);
            } catch (Exception e) {
                LOG.warn(
                        "Failed to add open security events for asset [{}] to investigation [{}].",
                        assetId,
                        investigationId,
                        e
                );
            }
        });
    }

    private void addAssetBelowThresholdNote(EventDefinition eventDefinition,
                                            String assetId,
                                            String investigationId,
                                            double threshold,
                                            @Nullable String assetName) {
        // Falls back to the asset id when no name was resolved, and to the event definition id
        // when it has no title, so the note always names both.
        String resolvedName = Strings.isNullOrEmpty(assetName) ? assetId : assetName;
        String eventLabel = Strings.isNullOrEmpty(eventDefinition.title())
                ? eventDefinition.id()
                : eventDefinition.title();
        String note = f(
                "Asset %s has fallen below the risk threshold (%.1f) defined in event definition %s. No further events will be added to this investigation.",
                resolvedName,
                RiskScoreRounder.round(threshold),
                eventLabel
        );

        // Failing to add the note is only logged, so the caller still removes the mapping and
        // deletes the record afterwards.
        try {
            LOG.debug("Adding below-threshold note to investigation [{}] for asset [{}].", investigationId, assetId);
            investigationService.addNewNote(investigationId, note, AUTO_INVESTIGATION_SYSTEM_USER);
        } catch (Exception e) {
            LOG.warn(
                    "Failed to add below-threshold note to investigation [{}] for asset [{}].",
                    investigationId,
                    assetId,
                    e
            );
        }
    }

    private boolean investigationClosed(Investigation investigation) {
        // Archived investigations count as closed whatever their status; otherwise only a status
        // string equal to "Closed", with that exact case, counts.
        return investigation.archived() || "Closed".equals(investigation.status());
    }


    private CreateInvestigationRequest buildAutoInvestigationRequest(EventDefinition eventDefinition,
                                                                     AssetDto asset,
                                                                     double threshold,
                                                                     @Nullable String defaultStatusValue) {
        // The name formats the rounded scores with %s, so they print as Java doubles (for example
        // 82.5 as "82.5"), while the note below prints the threshold with exactly one decimal
        // through %.1f.
        double roundedRiskScore = RiskScoreRounder.round(asset.normalizedRiskScore());
        double roundedThreshold = RiskScoreRounder.round(threshold);
        String investigationName = f(
                "Asset: %s has a risk score of %s above threshold %s",
                asset.name(),
                roundedRiskScore,
                roundedThreshold
        );

        String eventLabel = Strings.isNullOrEmpty(eventDefinition.title())
                ? eventDefinition.id()
                : eventDefinition.title();
        String note = f(
                "Investigation automatically created because the asset %s exceeded the risk threshold of %.1f defined in event definition %s with a value of %s. Additional events contributing to the risk score have been added to the investigation as evidence.",
                asset.name(),
                RiskScoreRounder.round(threshold),
                eventLabel,
                RiskScoreRounder.round(asset.normalizedRiskScore())
        );

        return CreateInvestigationRequest.Builder.create()
                .name(investigationName)
                .status(defaultStatusValue)
                .note(note)
                .build();
    }

    @Nullable
    private String defaultStatusValue() {
        // Returns null when there is no config, no default status id, or an id whose status value
        // cannot be found, and in each case the investigation is created without a status.
        InvestigationsConfig config = investigationService.getConfig();
        String statusId = config != null ? config.defaultStatusId() : null;

        if (Strings.isNullOrEmpty(statusId)) {
            return null;
        }

        return investigationService.getStatusValue(statusId)
                .orElseGet(() -> {
                    LOG.debug(
                            "Configured default investigation status [{}] no longer exists. Skipping default status assignment.",
                            statusId
                    );
                    return null;
                });
    }

    /**
     * Wraps a single event as a SecurityEvent and adds it to the given investigation; any failure
     * is logged at debug level and not passed on to the caller.
     */
    void addEventToInvestigation(String investigationId, EventDto event) {
        try {
            investigationService.addSecurityEvents(investigationId, Set.of(SecurityEvent.create(event)));
        } catch (Exception e) {
            LOG.debug("Skipping event addition for investigation [{}]: {}", investigationId, e.getMessage());
        }
    }

    /**
     * Does nothing when creation produced no investigation or no id, which is the case when the
     * duplicate was raised during creation itself.
     */
    private void deleteDanglingInvestigation(@Nullable Investigation investigation, String assetId) {
        if (investigation == null || Strings.isNullOrEmpty(investigation.id())) {
            return;
        }

        try {
            LOG.debug(
                    "Deleting newly createdd dangling investigation [{}] for asset [{}] due to duplicate detection.",
                    investigation.id(),
                    assetId
            );
            // A failed delete is logged but not rethrown, so handleAsset still goes on to map the
            // asset to the existing investigation.
            investigationService.deleteInvestigation(investigation.id());
        } catch (Exception deleteException) {
            LOG.error(
                    "Failed to delete dangling investigation [{}] for asset [{}].",
                    investigation.id(),
                    assetId,
                    deleteException
            );
        }
    }

}
