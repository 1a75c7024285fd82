/*
 * Runs one asset event definition. It checks the license and the subtype, loads the assets over
 * the threshold, compares their ids with those saved by the previous run, and emits events for the
 * new ones. The saved state, looked up by event definition id, is the only memory between runs. It
 * is rewritten at the end of every run that gets past the checks, after the events reach the
 * consumer and investigations are synchronized.
 */
package org.zennoren.plugins.securityapp.asset.processor;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bson.types.ObjectId;
import org.graylog2.plugin.MessageSummary;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.fields.FieldValue;
import org.zennoren.events.processor.EventConsumer;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessor;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorParameters;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.processor.model.AssetEventProcessorState;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdConfig;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Fires an event for each asset whose risk score rose above the definition's threshold since the
 * last run (among the assets of its type, categories and priorities). An asset fires once until it
 * falls below the threshold again. The first run only records the assets when skip_first_run is set.
 */
public class AssetEventProcessor implements EventProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventProcessor.class);

    static final String FIELD_ASSET_ID = "asset_id";
    static final String FIELD_ASSET_NAME = "asset_name";
    static final String FIELD_RISK_SCORE = "asset_risk_score";

    private final EventDefinition eventDefinition;
    private final AssetEventProcessorConfig config;
    private final SecurityLicenseChecker licenseChecker;
    private final AssetService assetService;
    private final AssetEventStateService stateService;
    private final AssetAutoInvestigationService autoInvestigationService;

    public interface Factory extends EventProcessor.Factory<AssetEventProcessor> {
        @Override
        AssetEventProcessor create(EventDefinition eventDefinition);
    }

    @Inject
    public AssetEventProcessor(@Assisted EventDefinition eventDefinition,
                               SecurityLicenseChecker licenseChecker,
                               AssetService assetService,
                               AssetEventStateService stateService,
                               AssetAutoInvestigationService autoInvestigationService) {
        this.eventDefinition = eventDefinition;
        this.config = (AssetEventProcessorConfig) eventDefinition.config();
        this.licenseChecker = licenseChecker;
        this.assetService = assetService;
        this.stateService = stateService;
        this.autoInvestigationService = autoInvestigationService;
    }

    @Override
    public void createEvents(EventFactory eventFactory, EventProcessorParameters parameters,
                             EventConsumer<List<EventWithContext>> eventsConsumer) throws EventProcessorException {
        // An invalid license raises a precondition exception instead of returning no events, and
        // this happens before any state is read or written.
        if (!licenseChecker.hasValidLicense()) {
            final String msg = f("No valid Security license found - not executing asset event definition <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }
        // Only the risk score threshold subtype is handled; the pattern binds thresholdConfig for
        // the rest of the method.
        if (!(config.subtypeConfig() instanceof RiskScoreThresholdConfig thresholdConfig)) {
            throw new EventProcessorPreconditionException(f("Unknown asset event subtype <%s>", config.subtypeConfig().type()), eventDefinition);
        }

        // Keyed by asset id in the order the service returns them, so a repeated id keeps the last
        // DTO. A null assetType keeps every returned asset; otherwise only assets whose details
        // type equals it stay.
        final Map<String, AssetDto> matching = new LinkedHashMap<>();
        assetService.getForEvent(thresholdConfig.threshold(), thresholdConfig.categories(), thresholdConfig.priorities()).stream()
                .filter(asset -> config.assetType() == null || config.assetType().equals(asset.details().type()))
                .forEach(asset -> matching.put(asset.id(), asset));

        final var stored = stateService.getState(eventDefinition.id());
        // firstRun is true only when no state exists at all. A stored state of another subtype is
        // not a first run, but it yields an empty previous map, so every matching asset counts as
        // new.
        final boolean firstRun = stored.isEmpty();
        final Map<String, Double> previous = stored.filter(RiskScoreThresholdState.class::isInstance)
                .map(state -> ((RiskScoreThresholdState) state).assetRiskScores())
                .orElse(Map.of());
        // Example: previous {a, b} and matching {b, c} give newlyMatching [c] and belowThreshold
        // {a}; b stays quiet because it already fired.
        final List<AssetDto> newlyMatching = matching.values().stream().filter(asset -> !previous.containsKey(asset.id())).toList();
        final Set<String> belowThreshold = new HashSet<>(previous.keySet());
        belowThreshold.removeAll(matching.keySet());

        final List<EventWithContext> events = new ArrayList<>();
        // With skipFirstRun set on a first run no events are built, but the state below is still
        // saved, so the next run treats these assets as already seen.
        if (!(firstRun && thresholdConfig.skipFirstRun())) {
            final DateTime now = DateTime.now(DateTimeZone.UTC);
            newlyMatching.forEach(asset -> events.add(EventWithContext.create(toEvent(eventFactory, asset, thresholdConfig.threshold(), now))));
        }
        // The consumer is called even when the list is empty.
        eventsConsumer.accept(events);

        if (thresholdConfig.autoCreateInvestigation()) {
            // Receives the full match map plus both differences, the newly matching assets and the
            // ids that left the match set.
            autoInvestigationService.synchronizeInvestigations(eventDefinition, matching, newlyMatching, belowThreshold, thresholdConfig.threshold());
        }

        // Only currently matching assets are saved, with their normalized scores, so an asset that
        // drops below the threshold leaves the state and can fire again when it rises.
        final Map<String, Double> scores = new LinkedHashMap<>();
        matching.values().forEach(asset -> scores.put(asset.id(), asset.normalizedRiskScore()));
        stateService.saveState(RiskScoreThresholdState.builder()
                .id(stored.map(AssetEventProcessorState::id).orElseGet(() -> new ObjectId().toHexString()))
                .eventDefinitionId(eventDefinition.id())
                .threshold(thresholdConfig.threshold())
                .assetRiskScores(scores)
                .build());
    }

    /**
     * All events of one run share one timestamp. The score is stored as a string field, and the
     * message rounds both numbers to two decimals, e.g. 7.456 and 5.0 read as 7.46 and 5.00.
     */
    private Event toEvent(EventFactory eventFactory, AssetDto asset, double threshold, DateTime now) {
        final Event event = eventFactory.createEvent(eventDefinition, now,
                f("Asset [%s] risk score [%.2f] exceeded the threshold [%.2f]", asset.name(), asset.normalizedRiskScore(), threshold));
        event.setField(FIELD_ASSET_ID, FieldValue.string(asset.id()));
        event.setField(FIELD_ASSET_NAME, FieldValue.string(asset.name()));
        event.setField(FIELD_RISK_SCORE, FieldValue.string(String.valueOf(asset.normalizedRiskScore())));
        return event;
    }

    @Override
    public void sourceMessagesForEvent(Event event, Consumer<List<MessageSummary>> messageConsumer, long limit) {
        // Asset events come from the asset store, not from messages.
    }
}
