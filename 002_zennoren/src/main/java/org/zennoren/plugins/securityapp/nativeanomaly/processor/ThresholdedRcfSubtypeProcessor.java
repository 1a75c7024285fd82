/*
 * Runs one thresholded random cut forest check per call for a single event definition and turns
 * its results into events. After a license check, the stored detector config is reconciled with
 * the subtype config, and the feature is aggregated over the search timerange. Each value is fed
 * to a TRCF detector, and results that pass the grade and score thresholds become events with
 * replay info. Without a category field, one detector's state is loaded by state id and replaced
 * after processing. With one, each aggregated entity gets its own state, loaded and saved by
 * config id and entity value, and metrics time every stage.
 */
package org.zennoren.plugins.securityapp.nativeanomaly.processor;

import com.amazon.randomcutforest.parkservices.state.ThresholdedRandomCutForestState;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventFactory;
import org.zennoren.events.event.EventReplayInfo;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorException;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.rcf.DetectorService;
import org.zennoren.plugins.rcf.config.DetectorConfig;
import org.zennoren.plugins.rcf.config.ForestConfig;
import org.zennoren.plugins.rcf.model.AnomalyInput;
import org.zennoren.plugins.rcf.model.AnomalyResult;
import org.zennoren.plugins.rcf.model.RCFType;
import org.zennoren.plugins.rcf.model.TRCFDetectorSnapshot;
import org.zennoren.plugins.rcf.park.TRCFDetector;
import org.zennoren.plugins.rcf.processor.FeatureFunction;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Each instance is bound to one event definition through assisted injection, so every log line,
 * metric and stored config it touches is keyed by that definition's id.
 */
public class ThresholdedRcfSubtypeProcessor implements NativeAnomalySubtypeProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(ThresholdedRcfSubtypeProcessor.class);

    private final EventDefinition eventDefinition;
    private final SecurityLicenseChecker securityLicenseCheck;
    private final DetectorService detectorService;
    private final RcfAggregationService aggregationService;
    private final NativeAnomalyMetrics metrics;

    @Inject
    public ThresholdedRcfSubtypeProcessor(@Assisted EventDefinition eventDefinition,
                                          SecurityLicenseChecker securityLicenseCheck,
                                          DetectorService detectorService,
                                          RcfAggregationService aggregationService,
                                          NativeAnomalyMetrics.Factory metricsFactory) {
        this.eventDefinition = eventDefinition;
        this.securityLicenseCheck = securityLicenseCheck;
        this.detectorService = detectorService;
        this.aggregationService = aggregationService;
        // Metrics are created per event definition, so timings and storage metrics from different
        // definitions stay separate.
        this.metrics = metricsFactory.create(eventDefinition);
    }

    /**
     * Config reconciliation runs before any state is loaded, because it may reset the state id and
     * delete entity state files that the later loads would otherwise read.
     */
    @Override
    public List<EventWithContext> createEvents(EventFactory eventFactory,
                                               NativeAnomalyEventProcessorParameters parameters,
                                               NativeAnomalyEventProcessorConfig config) throws EventProcessorException {
        // Fails the run with a precondition exception instead of returning no events, so the
        // caller can tell a missing license apart from a quiet interval.
        if (!securityLicenseCheck.isValid()) {
            final String msg = f("No valid Security license found - not executing anomaly detector <%s/%s>",
                    eventDefinition.title(), eventDefinition.id());
            LOG.warn(msg);
            throw new EventProcessorPreconditionException(msg, eventDefinition);
        }

        // The cast assumes the subtype config is always a ThresholdedRcfConfig; any other subtype
        // makes this throw a ClassCastException.
        final ThresholdedRcfConfig rcfConfig = (ThresholdedRcfConfig) config.subtypeConfig();
        final DetectorConfig detectorConfig = ensureDetectorConfig(rcfConfig);

        final DateTime timerangeFrom = parameters.timerange().getFrom();
        final DateTime timerangeTo = parameters.timerange().getTo();
        LOG.trace("From: {}, To: {}", timerangeFrom, timerangeTo);
        // One timestamp is taken for the whole run, so every event created in a high-cardinality
        // run carries the same event time.
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        final Optional<String> categoryField = categoryField(rcfConfig);

        // The trimmed category field picks the path: "src_ip" runs one detector per entity, while
        // null or "  " runs the single detector.
        final List<EventWithContext> events = categoryField
                .map(field -> processHighCardinalityEvents(eventFactory, config, rcfConfig, detectorConfig,
                        field, timerangeFrom, timerangeTo, now))
                .orElseGet(() -> processSingleDetectorEvents(eventFactory, config, rcfConfig, detectorConfig,
                        timerangeFrom, timerangeTo, now));

        // Publish storage metrics for this detector config.
        metrics.publishStorageMetrics(detectorConfig.id());

        return events;
    }

    /**
     * The finally block persists the detector even when the aggregation is empty and the detector
     * never processed a value, so a new state file is written and the old one deleted each run.
     */
    private List<EventWithContext> processSingleDetectorEvents(EventFactory eventFactory,
                                                               NativeAnomalyEventProcessorConfig processorConfig,
                                                               ThresholdedRcfConfig rcfConfig,
                                                               DetectorConfig detectorConfig,
                                                               DateTime timerangeFrom,
                                                               DateTime timerangeTo,
                                                               DateTime now) {
        // A state that fails to load yields a null state here, and the detector starts fresh.
        final DetectorStateContext detectorContext = prepareDetector(detectorConfig);
        final TRCFDetector detector = createDetector(detectorContext.detectorConfig(), detectorContext.detectorState());
        try {
            final RcfAggregationService.Aggregation aggregation = aggregateFeatureValue(processorConfig, rcfConfig,
                    timerangeFrom, timerangeTo);
            return evaluateAnomaly(eventFactory, processorConfig, rcfConfig, detector, now, aggregation, null,
                    timerangeFrom, timerangeTo);
        } catch (EventProcessorException e) {
            // Checked exceptions are wrapped because this method runs inside the
            // Optional.map/orElseGet lambdas in createEvents, which cannot throw checked
            // exceptions.
            throw new RuntimeException(e);
        } finally {
            persistDetectorState(detectorContext, detector);
        }
    }

    /**
     * Unlike the single path, entity state is saved only after evaluation succeeds. An exception
     * for one entity stops the loop, so that entity and all later ones keep their old state for
     * this run.
     */
    private List<EventWithContext> processHighCardinalityEvents(EventFactory eventFactory,
                                                                NativeAnomalyEventProcessorConfig processorConfig,
                                                                ThresholdedRcfConfig rcfConfig,
                                                                DetectorConfig detectorConfig,
                                                                String categoryField,
                                                                DateTime timerangeFrom,
                                                                DateTime timerangeTo,
                                                                DateTime now) {
        final String detectorConfigId = detectorConfig.id();
        // The id can be null when saving the config returned null and the unsaved config was used.
        // Entity states are keyed by this id, so they could not be stored without it.
        if (detectorConfigId == null) {
            LOG.warn("Skipping high-cardinality detection for event definition {} because detector config id is missing.",
                    eventDefinition.id());
            return List.of();
        }
        final List<RcfAggregationService.Aggregation> entityAggregations;
        try {
            // Wrapped for the same reason as the single path: this runs inside the lambda passed
            // to Optional.map in createEvents.
            entityAggregations = metrics.time("aggregation", () -> aggregationService.aggregateByEntity(processorConfig,
                    eventDefinition,
                    rcfConfig.featureField(),
                    rcfConfig.featureFunction(),
                    rcfConfig.query(),
                    categoryField,
                    timerangeFrom,
                    timerangeTo));
        } catch (EventProcessorException e) {
            throw new RuntimeException(e);
        }
        if (entityAggregations.isEmpty()) {
            LOG.debug("Aggregation returned no entities for event definition {} — skipping detector update.",
                    eventDefinition.id());
            return List.of();
        }

        final List<EventWithContext> events = new ArrayList<>();
        // Each entity builds a new detector from the shared config plus its own state, so no model
        // is carried from one entity to the next.
        for (RcfAggregationService.Aggregation aggregation : entityAggregations) {
            final String entityValue = aggregation.entity();
            // A null or absent entity state gives a fresh detector, which is how a newly seen
            // entity starts.
            final ThresholdedRandomCutForestState entityState = metrics.time("detectorStateLoad",
                    () -> detectorService.loadTRCFEntityState(detectorConfigId, entityValue));
            final TRCFDetector detector = createDetector(detectorConfig, entityState);
            events.addAll(evaluateAnomaly(eventFactory, processorConfig, rcfConfig, detector, now,
                    aggregation, new EntityContext(categoryField, entityValue), timerangeFrom, timerangeTo));
            persistEntityState(detector, entityValue);
        }
        return events;
    }

    /**
     * Declares EventProcessorException because the timed aggregation call passes it through to
     * processSingleDetectorEvents.
     */
    private RcfAggregationService.Aggregation aggregateFeatureValue(NativeAnomalyEventProcessorConfig processorConfig,
                                                                    ThresholdedRcfConfig rcfConfig,
                                                                    DateTime from,
                                                                    DateTime to) throws EventProcessorException {
        final FeatureFunction featureFunction = rcfConfig.featureFunction();
        LOG.debug("Aggregating field '{}' with {} (category: {}) for event definition {} from [{}] to [{}]",
                rcfConfig.featureField(),
                featureFunction,
                getCategoryFieldLabel(rcfConfig),
                eventDefinition.id(),
                from,
                to);
        return metrics.time("aggregation", () -> aggregationService.aggregate(processorConfig,
                eventDefinition,
                rcfConfig.featureField(),
                featureFunction,
                rcfConfig.query(),
                from,
                to));
    }

    /**
     * Used only in logs; it checks isNotBlank but returns the value untrimmed, unlike
     * categoryField, which trims.
     */
    private static String getCategoryFieldLabel(ThresholdedRcfConfig rcfConfig) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(rcfConfig.categoryField())
                ? rcfConfig.categoryField()
                : "none";
    }

    /**
     * Returns the config, the id of the state actually loaded, and that state. The config may have
     * been replaced with a cleared one, so callers must use the returned config rather than their
     * own.
     */
    private DetectorStateContext prepareDetector(DetectorConfig detectorConfig) {
        LOG.trace("Ensured detector config {} (stateId={}) for event definition {}", detectorConfig.id(),
                detectorConfig.stateId().orElse("<none>"), eventDefinition.id());

        // Set to null whenever no state was loaded, so persistDetectorState never deletes a state
        // file this run did not read.
        String previousStateId = detectorConfig.stateId().orElse(null);
        ThresholdedRandomCutForestState detectorState = null;

        if (detectorConfig.stateId().isPresent()) {
            final String stateId = detectorConfig.stateId().get();
            LOG.debug("Loading TRCF state {} for event definition {}", stateId, eventDefinition.id());
            try {
                detectorState = metrics.time("detectorStateLoad", () -> detectorService.loadTRCFState(stateId));
            } catch (FileOperationException e) {
                // A missing or unreadable state file is not fatal; the stored config is cleared of
                // its state id and the run continues with a fresh detector.
                LOG.warn("Failed to load TRCF state {}. Falling back to reinitialized detector.", stateId, e);
                detectorConfig = clearPersistedState(detectorConfig);
                previousStateId = null;
            }
        } else {
            LOG.debug("No persisted TRCF state for event definition {}. Starting with a new detector instance.", eventDefinition.id());
        }

        return new DetectorStateContext(detectorConfig, previousStateId, detectorState);
    }

    /**
     * Returns at most one event. An empty aggregation value leaves the detector untouched and
     * returns an empty list.
     */
    private List<EventWithContext> evaluateAnomaly(EventFactory eventFactory,
                                                   NativeAnomalyEventProcessorConfig processorConfig,
                                                   ThresholdedRcfConfig rcfConfig,
                                                   TRCFDetector detector,
                                                   DateTime now,
                                                   RcfAggregationService.Aggregation aggregation,
                                                   EntityContext entityContext,
                                                   DateTime timerangeFrom,
                                                   DateTime timerangeTo) {
        final OptionalDouble optAggregatedValue = aggregation.value();
        if (optAggregatedValue.isEmpty()) {
            LOG.debug("Aggregation returned empty for event definition {} — skipping detector update.", eventDefinition.id());
            return List.of();
        }
        final List<EventWithContext> events = new ArrayList<>();
        final double aggregatedValue = optAggregatedValue.getAsDouble();
        // The detector gets a one-dimensional point holding only the aggregated value; any
        // shingling comes from the forest config's shingle size.
        final AnomalyInput input = new AnomalyInput(new double[]{aggregatedValue});

        final AnomalyResult result;
        try {
            result = metrics.time("detectorProcess", () -> detector.process(input));
        } catch (Exception e) {
            // Any failure during processing is rethrown unchecked. In the single path the finally
            // block still persists the detector's state.
            throw new RuntimeException(f("Failed to process anomaly input for value [%f]", aggregatedValue), e);
        }

        final Optional<String> configuredCategoryField = categoryField(rcfConfig);
        final String categoryFieldValueForLog = Optional.ofNullable(entityContext)
                .map(EntityContext::value)
                .orElse("none");

        LOG.debug("Ran anomaly detection for [{}]. Anomaly [{}] for {} (category: {} value: {}) {}={}, ",
                eventDefinition.title(), result.isAnomaly(),
                rcfConfig.featureField(),
                getCategoryFieldLabel(rcfConfig),
                categoryFieldValueForLog,
                rcfConfig.featureFunction(),
                NativeAnomalyEventProcessor.round(aggregatedValue));

        // With createNonAnomalyEvents set, non-anomalous results also reach the thresholds below,
        // and both checks still apply to them.
        if (result.isAnomaly() || rcfConfig.createNonAnomalyEvents()) {
            // Both thresholds must be met, and equality passes. For example, a grade of 0.4
            // against a threshold of 0.5 returns no event even when isAnomaly is true.
            if (result.grade() < rcfConfig.gradeThreshold()) {
                LOG.debug("Skipping anomaly for [{}] because grade [{}] is below configured threshold [{}]",
                        eventDefinition.title(), result.grade(), rcfConfig.gradeThreshold());
                return events;
            }
            if (result.score() < rcfConfig.scoreThreshold()) {
                LOG.debug("Skipping anomaly for [{}] because score [{}] is below configured threshold [{}]",
                        eventDefinition.title(), result.score(), rcfConfig.scoreThreshold());
                return events;
            }

            // The rounded value is used both in the message and in the feature field, so the two
            // always show the same number.
            final double featureValue = NativeAnomalyEventProcessor.round(aggregatedValue);
            String message = f("Anomaly detector '%s' detected an anomaly [%s(%s)=%s]",
                    eventDefinition.title(),
                    rcfConfig.featureFunction().type(),
                    rcfConfig.featureField(),
                    featureValue);
            // In the high-cardinality path both conditions hold whenever an entity is present,
            // since the entity field comes from the same trimmed category field.
            if (entityContext != null && configuredCategoryField.isPresent()) {
                message = f("%s for %s %s='%s'", message, "category_field", entityContext.field(), entityContext.value());
            }
            final Event event = eventFactory.createEvent(eventDefinition, now, message);
            // Source streams come from the aggregation, so the event is tied to the streams that
            // supplied the data rather than to configured ones.
            aggregation.sourceStreams().forEach(event::addSourceStream);

            LOG.debug(message);

            // Scores and grades are stored as rounded strings wrapped as field values.
            event.setField("anomaly_grade",
                    NativeAnomalyEventProcessor.fieldValue(String.valueOf(NativeAnomalyEventProcessor.round(result.grade()))));
            event.setField("anomaly_score",
                    NativeAnomalyEventProcessor.fieldValue(String.valueOf(NativeAnomalyEventProcessor.round(result.score()))));
            // The configured feature field name is reused as the event field key, so the event
            // carries the aggregated value under the original field name.
            event.setField(rcfConfig.featureField(), NativeAnomalyEventProcessor.fieldValue(String.valueOf(featureValue)));

            // The entity value is written twice: under the category field's own name and under the
            // fixed key category_field_value.
            if (entityContext != null) {
                event.setField(entityContext.field(), NativeAnomalyEventProcessor.fieldValue(entityContext.value()));
                event.setField("category_field_value", NativeAnomalyEventProcessor.fieldValue(entityContext.value()));
                // Grouping by the entity field keeps events for different entities apart
                // downstream.
                configuredCategoryField.ifPresent(fieldName -> {
                    event.setField("category_field", NativeAnomalyEventProcessor.fieldValue(fieldName));
                    event.setGroupByFields(Map.of(entityContext.field(), entityContext.value()));
                });
            }

            // The replay window is padded by twice the search window on each side. For a 5 minute
            // search, it spans from 10 minutes before the start to 10 minutes after the end, 25
            // minutes in total.
            final long searchWindowMs = timerangeTo.getMillis() - timerangeFrom.getMillis();
            final DateTime replayStart = timerangeFrom.minus(searchWindowMs * 2);
            final DateTime replayEnd = timerangeTo.plus(searchWindowMs * 2);
            event.setReplayInfo(EventReplayInfo.builder()
                    .timerangeStart(replayStart)
                    .timerangeEnd(replayEnd)
                    .query(org.apache.commons.lang3.StringUtils.defaultString(rcfConfig.query()).trim())
                    .streams(aggregation.sourceStreams())
                    .filters(processorConfig.filters())
                    .build());

            // The aggregation's event modifier state is carried along with the event.
            events.add(EventWithContext.builder()
                    .event(event)
                    .eventModifierState(aggregation.eventModifierState())
                    .build());
        }
        return events;
    }

    /**
     * The new state is saved before the old one is deleted. If saving throws, the previous state
     * file is kept and the config still points to it.
     */
    private void persistDetectorState(DetectorStateContext detectorContext, TRCFDetector detector) {
        final TRCFDetectorSnapshot snapshot = detector.getTRCFSnapshot();
        // A null snapshot returns early, so the previous state is not deleted either.
        if (snapshot == null) {
            LOG.debug("Skipping persistence of detector state for [{}] because no snapshot was provided.", eventDefinition.id());
            return;
        }

        LOG.debug("Persisting TRCF snapshot for event definition {} (previous state id: {})", eventDefinition.id(), detectorContext.previousStateId());
        final DetectorConfig persistedConfig = saveDetectorState(snapshot);
        persistedConfig.stateId().ifPresent(id -> LOG.debug("Saved TRCF state {} for event definition {}", id, eventDefinition.id()));
        if (detectorContext.previousStateId() != null) {
            LOG.debug("Deleting previous TRCF state {} for event definition {}", detectorContext.previousStateId(), eventDefinition.id());
            detectorService.deleteStateFile(detectorContext.previousStateId());
        }
    }

    /**
     * Entity states are written under the snapshot's config and the entity value, and nothing is
     * deleted. The same entity's state is therefore assumed to be overwritten in place.
     */
    private void persistEntityState(TRCFDetector detector, String entityValue) {
        final TRCFDetectorSnapshot snapshot = detector.getTRCFSnapshot();
        if (snapshot == null) {
            LOG.debug("Skipping persistence of entity state for [{} - {}] because no snapshot was provided.",
                    eventDefinition.id(), entityValue);
            return;
        }

        metrics.time("detectorStateSave", () -> {
            detectorService.saveTRCFEntityState(snapshot.config(), entityValue, snapshot.state());
            return null;
        });
    }

    /**
     * The stored config is looked up by event definition id and updated when found. Otherwise a
     * new config is built with PARKSERVICES as its type, the current forest settings and the
     * trimmed category field as its entity field.
     */
    private DetectorConfig ensureDetectorConfig(ThresholdedRcfConfig rcfConfig) {
        final ForestConfig forestConfig = buildForestConfig(rcfConfig);
        final String categoryField = categoryField(rcfConfig).orElse(null);

        return detectorService.findConfigByEventDefinitionId(eventDefinition.id())
                .map(existing -> updateExistingDetectorConfig(existing, forestConfig, categoryField))
                .orElseGet(() -> persistConfig(DetectorConfig.builder()
                        .eventDefinitionId(eventDefinition.id())
                        .rcfType(RCFType.PARKSERVICES)
                        .forestConfig(forestConfig)
                        .entityField(categoryField)
                        .build()));
    }

    /**
     * Only shingle size, tree count and sample size reach the forest. Changing any of them counts
     * as a forest change in updateExistingDetectorConfig.
     */
    private static ForestConfig buildForestConfig(ThresholdedRcfConfig rcfConfig) {
        return ForestConfig.builder()
                .shingleSize(rcfConfig.shingleSize())
                .numberOfTrees(rcfConfig.numberOfTrees())
                .sampleSize(rcfConfig.sampleSize())
                .build();
    }

    /**
     * For example, an existing shingle size of 4 against a configured 8 marks the forest as
     * changed. The state id is then reset, entity state files are removed and the new config is
     * saved.
     */
    private DetectorConfig updateExistingDetectorConfig(DetectorConfig existingConfig, ForestConfig forestConfig, String categoryField) {
        final boolean forestChanged = !existingConfig.forestConfig().equals(forestConfig);
        // Both sides are compared as nullable strings, so a missing entity field and a blank
        // category field count as equal.
        final boolean entityFieldChanged = !Objects.equals(existingConfig.entityField().orElse(null), categoryField);

        final DetectorConfig.Builder builder = existingConfig.toBuilder()
                .eventDefinitionId(eventDefinition.id())
                .rcfType(RCFType.PARKSERVICES)
                .entityField(categoryField);
        if (forestChanged) {
            builder.forestConfig(forestConfig);
            // Forest structure is incompatible with previously persisted state — reset it
            builder.stateId(null);
        }
        if (entityFieldChanged) {
            // The category field structure changed, so we are unable to use the state anymore
            builder.stateId(null);
        }

        // When the forest config or the entity field changes, the state of the trees
        // is no longer compatible with the new field(s). We must clear all per-entity
        // state files so fresh detectors are built.
        if ((forestChanged || entityFieldChanged) && existingConfig.id() != null) {
            LOG.info("Detector config changed for event definition {} — clearing all persisted entity states for config {}",
                    eventDefinition.id(), existingConfig.id());
            detectorService.deleteTRCFEntityStateFiles(existingConfig.id(), null);
        }

        final DetectorConfig updatedConfig = builder.build();
        // When the settings are unchanged, the existing config is returned without a write, so
        // steady runs do not rewrite the config.
        if (updatedConfig.equals(existingConfig)) {
            return existingConfig;
        }

        return persistConfig(updatedConfig);
    }

    /**
     * If the service returns null, the unsaved config is returned. Its id may then be null, which
     * the high-cardinality path checks for.
     */
    private DetectorConfig persistConfig(DetectorConfig detectorConfig) {
        final DetectorConfig persistedConfig = detectorService.saveConfig(detectorConfig);
        if (persistedConfig == null) {
            LOG.debug("Detector service returned null when saving config for event definition {}", eventDefinition.id());
            return detectorConfig;
        }
        return persistedConfig;
    }

    /**
     * Falls back to clearing the state id locally when the service returns null, so the caller
     * always gets a config without a state id.
     */
    private DetectorConfig clearPersistedState(DetectorConfig detectorConfig) {
        final DetectorConfig clearedConfig = detectorService.clearPersistedState(detectorConfig);
        if (clearedConfig != null) {
            return clearedConfig;
        }
        return detectorConfig.toBuilder().stateId(null).build();
    }

    /**
     * The returned config is only used to log the new state id. A null result falls back to the
     * snapshot's config.
     */
    private DetectorConfig saveDetectorState(TRCFDetectorSnapshot snapshot) {
        final DetectorConfig persistedConfig = metrics.time("detectorStateSave",
                () -> detectorService.saveTRCFState(snapshot.config(), snapshot.state()));
        if (persistedConfig == null) {
            LOG.debug("Detector service returned null when saving TRCF state for event definition {}", eventDefinition.id());
            return snapshot.config();
        }
        return persistedConfig;
    }

    /**
     * Being protected, subclasses can override how a detector is built from a config and an
     * optional state.
     */
    protected TRCFDetector createDetector(DetectorConfig detectorConfig, ThresholdedRandomCutForestState detectorState) {
        return new TRCFDetector(detectorConfig, detectorState);
    }

    /**
     * Trims the configured value and drops it if empty, so " " and null both mean no category
     * field.
     */
    private Optional<String> categoryField(ThresholdedRcfConfig rcfConfig) {
        return Optional.ofNullable(rcfConfig.categoryField())
                .map(String::trim)
                .filter(value -> !value.isEmpty());
    }

    /**
     *
     * @param detectorConfig The persisted detector config.
     * @param previousStateId The id of the state loaded for this run, deleted once the new state is saved;
     *                        null when no state was loaded.
     * @param detectorState The deserialized detector model state to be used when processing an event definition.
     */
    record DetectorStateContext(DetectorConfig detectorConfig, String previousStateId, ThresholdedRandomCutForestState detectorState) {
    }

    /**
     * Pairs the trimmed category field name with one entity value from the aggregation. The
     * single-detector path passes null instead.
     */
    record EntityContext(String field, String value) {
    }

    /**
     * Guice assisted-injection factory: the event definition is supplied per call, and the other
     * constructor arguments are injected.
     */
    public interface Factory extends NativeAnomalySubtypeProcessor.Factory<ThresholdedRcfSubtypeProcessor> {
        @Override
        ThresholdedRcfSubtypeProcessor create(EventDefinition eventDefinition);
    }
}
