/*
 * Defines a read-only entity scope: entities in it may be deleted, but edits are rejected unless
 * isMutable(existing, updated) finds a chosen set of properties unchanged between the stored and
 * the edited entity. For event definitions, sigma rules and report configurations, those
 * properties are compared pairwise with Objects.equals. Event definition configs go through
 * compareConfigWithoutSearchFilters, and anomaly subtype configs go on to
 * compareSubtypeConfigWithoutThresholds, each checking only a per-type field list. Properties
 * outside these lists may change. Any other entity type, or a pair of differing types, falls back
 * to the blanket isMutable() answer.
 */
package org.zennoren.plugins.illuminate;

import java.util.Objects;

import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.NativeAnomalyEventProcessorConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.NativeAnomalyEventSubtypeConfig;
import org.zennoren.plugins.securityapp.nativeanomaly.processor.model.ThresholdedRcfConfig;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.graylog2.database.entities.EntityScope;
import org.graylog2.database.entities.ScopedEntity;

/**
 * Defines the ILLUMINATE entity scope.
 *
 * It is also used to ensure that objects inside this scope are not modified, apart from the changes
 * allowed by {@link #isMutable(ScopedEntity, ScopedEntity)}.
 */
public final class IlluminateEntityScope extends EntityScope {
    /**
     * Value returned by getName to identify this scope.
     */
    public static final String NAME = "ILLUMINATE";

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Blanket answer for entity types that have no specific rule in isMutable(existing, updated);
     * false means such entities cannot be updated at all.
     */
    @Override
    public boolean isMutable() {
        return false;
    }

    /**
     * Deletion stays allowed even though edits are restricted, so content in this scope can be
     * removed whole.
     */
    @Override
    public boolean isDeletable() {
        return true;
    }

    /**
     * Returns true only when every listed property of the stored entity is unchanged, so the
     * update may differ only in unlisted properties. A branch applies only when both arguments are
     * the same handled type. For example, an EventDefinitionDto paired with a SigmaRuleDto matches
     * no branch and returns false.
     */
    @Override
    public boolean isMutable(ScopedEntity existingEntity, ScopedEntity updatedEntity) {
        // The event definition config is not compared whole: compareConfigWithoutSearchFilters
        // checks selected fields only, while title, description, remediation steps, priority,
        // specs, storage, scheduler context and state must all match exactly.
        if (existingEntity instanceof EventDefinitionDto existing && updatedEntity instanceof EventDefinitionDto updated) {
            // Objects.equals treats two nulls as equal, so a property absent on both sides counts
            // as unchanged, while null on only one side blocks the update.
            return Objects.equals(existing.title(), updated.title()) &&
                    Objects.equals(existing.description(), updated.description()) &&
                    Objects.equals(existing.remediationSteps(), updated.remediationSteps()) &&
                    Objects.equals(existing.priority(), updated.priority()) &&
                    compareConfigWithoutSearchFilters(existing.config(), updated.config()) &&
                    Objects.equals(existing.fieldSpec(), updated.fieldSpec()) &&
                    Objects.equals(existing.keySpec(), updated.keySpec()) &&
                    Objects.equals(existing.storage(), updated.storage()) &&
                    Objects.equals(existing.schedulerCtx(), updated.schedulerCtx()) &&
                    Objects.equals(existing.state(), updated.state());
        } else if (existingEntity instanceof SigmaRuleDto existingIndicatorRule && updatedEntity instanceof SigmaRuleDto updatedIndicatorRule) {
            // The update is allowed only while these rule properties stay unchanged.
            return Objects.equals(existingIndicatorRule.ruleSource(), updatedIndicatorRule.ruleSource()) &&
                    Objects.equals(existingIndicatorRule.remediationSteps(), updatedIndicatorRule.remediationSteps()) &&
                    Objects.equals(existingIndicatorRule.streams(), updatedIndicatorRule.streams()) &&
                    Objects.equals(existingIndicatorRule.searchWithinMs(), updatedIndicatorRule.searchWithinMs()) &&
                    Objects.equals(existingIndicatorRule.executeEveryMs(), updatedIndicatorRule.executeEveryMs());
        } else if (existingEntity instanceof ReportConfiguration existingReportConfig && updatedEntity instanceof ReportConfiguration updatedReportConfig) {
            // The update is allowed only while these report properties stay unchanged.
            return Objects.equals(existingReportConfig.title(), updatedReportConfig.title()) &&
                    Objects.equals(existingReportConfig.subtitle(), updatedReportConfig.subtitle()) &&
                    Objects.equals(existingReportConfig.description(), updatedReportConfig.description()) &&
                    Objects.equals(existingReportConfig.widgets(), updatedReportConfig.widgets()) &&
                    Objects.equals(existingReportConfig.positions(), updatedReportConfig.positions());
        } else {
            // Reached for unhandled types and mismatched pairs; isMutable() returns false, so
            // these updates are always rejected.
            return this.isMutable();
        }
    }

    /**
     * Compares two processor configs field by field for the three processor types it knows,
     * ignoring any field not named for that type. The branch is picked by the existing config's
     * type alone, and updatedConfig is then cast to that type. Callers must therefore pass configs
     * of the same type; otherwise the cast throws ClassCastException.
     */
    private static boolean compareConfigWithoutSearchFilters(EventProcessorConfig existingConfig, EventProcessorConfig updatedConfig) {
        /*
            Compares the processor configs while ignoring the fields that search filters may change.
     */
        if (existingConfig instanceof AggregationEventProcessorConfig existingAggregationEventConfig) {
            AggregationEventProcessorConfig updatedAggregationEventConfig = (AggregationEventProcessorConfig) updatedConfig;
            // Query, parameters, streams, grouping, series, conditions, timing, event limit,
            // stream categories and cron settings must all match; any other aggregation field may
            // differ.
            return Objects.equals(existingAggregationEventConfig.query(), updatedAggregationEventConfig.query()) &&
                    Objects.equals(existingAggregationEventConfig.queryParameters(), updatedAggregationEventConfig.queryParameters()) &&
                    Objects.equals(existingAggregationEventConfig.streams(), updatedAggregationEventConfig.streams()) &&
                    Objects.equals(existingAggregationEventConfig.groupBy(), updatedAggregationEventConfig.groupBy()) &&
                    Objects.equals(existingAggregationEventConfig.series(), updatedAggregationEventConfig.series()) &&
                    Objects.equals(existingAggregationEventConfig.conditions(), updatedAggregationEventConfig.conditions()) &&
                    Objects.equals(existingAggregationEventConfig.searchWithinMs(), updatedAggregationEventConfig.searchWithinMs()) &&
                    Objects.equals(existingAggregationEventConfig.executeEveryMs(), updatedAggregationEventConfig.executeEveryMs()) &&
                    Objects.equals(existingAggregationEventConfig.eventLimit(), updatedAggregationEventConfig.eventLimit()) &&
                    Objects.equals(existingAggregationEventConfig.streamCategories(), updatedAggregationEventConfig.streamCategories()) &&
                    Objects.equals(existingAggregationEventConfig.useCronScheduling(), updatedAggregationEventConfig.useCronScheduling()) &&
                    Objects.equals(existingAggregationEventConfig.cronExpression(), updatedAggregationEventConfig.cronExpression()) &&
                    Objects.equals(existingAggregationEventConfig.cronTimezone(), updatedAggregationEventConfig.cronTimezone())
                    ;
        } else if (existingConfig instanceof NativeAnomalyEventProcessorConfig existingNativeAnomalyConfig) {
            // Stream and scheduling fields must match; the subtype config is handed to
            // compareSubtypeConfigWithoutThresholds, so only its listed fields count.
            NativeAnomalyEventProcessorConfig updatedNativeAnomalyConfig = (NativeAnomalyEventProcessorConfig) updatedConfig;
            return Objects.equals(existingNativeAnomalyConfig.streams(), updatedNativeAnomalyConfig.streams()) &&
                    Objects.equals(existingNativeAnomalyConfig.streamCategories(), updatedNativeAnomalyConfig.streamCategories()) &&
                    Objects.equals(existingNativeAnomalyConfig.searchWithinMs(), updatedNativeAnomalyConfig.searchWithinMs()) &&
                    Objects.equals(existingNativeAnomalyConfig.executeEveryMs(), updatedNativeAnomalyConfig.executeEveryMs()) &&
                    Objects.equals(existingNativeAnomalyConfig.useCronScheduling(), updatedNativeAnomalyConfig.useCronScheduling()) &&
                    Objects.equals(existingNativeAnomalyConfig.cronExpression(), updatedNativeAnomalyConfig.cronExpression()) &&
                    Objects.equals(existingNativeAnomalyConfig.cronTimezone(), updatedNativeAnomalyConfig.cronTimezone()) &&
                    compareSubtypeConfigWithoutThresholds(existingNativeAnomalyConfig.subtypeConfig(), updatedNativeAnomalyConfig.subtypeConfig())
                    ;
        } else if (existingConfig instanceof SigmaEventProcessorConfig existingSigmaEventProceessorConfig) {
            // Besides the stream, grouping and scheduling fields, sigmaRuleId and correlatedRuleId
            // must stay the same, so an edit cannot point the processor at a different rule.
            SigmaEventProcessorConfig updatedSigmaEventProceessorConfig = (SigmaEventProcessorConfig) updatedConfig;
            return Objects.equals(existingSigmaEventProceessorConfig.streams(), updatedSigmaEventProceessorConfig.streams()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.groupBy(), updatedSigmaEventProceessorConfig.groupBy()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.series(), updatedSigmaEventProceessorConfig.series()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.conditions(), updatedSigmaEventProceessorConfig.conditions()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.searchWithinMs(), updatedSigmaEventProceessorConfig.searchWithinMs()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.executeEveryMs(), updatedSigmaEventProceessorConfig.executeEveryMs()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.sigmaRuleId(), updatedSigmaEventProceessorConfig.sigmaRuleId()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.streamCategories(), updatedSigmaEventProceessorConfig.streamCategories()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.useCronScheduling(), updatedSigmaEventProceessorConfig.useCronScheduling()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.cronExpression(), updatedSigmaEventProceessorConfig.cronExpression()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.cronTimezone(), updatedSigmaEventProceessorConfig.cronTimezone()) &&
                    Objects.equals(existingSigmaEventProceessorConfig.correlatedRuleId(), updatedSigmaEventProceessorConfig.correlatedRuleId())
                    ;
        } else {
            // Config types not listed above must be fully equal, so any change to them blocks the
            // update; two null configs compare equal.
            return Objects.equals(existingConfig, updatedConfig);
        }
    }

    /**
     * For a pair of ThresholdedRcfConfig values, compares the feature, tree, sample, category and
     * query settings and ignores every other field. Any other combination, including one
     * thresholded side and one that is not, requires full equality.
     */
    private static boolean compareSubtypeConfigWithoutThresholds(NativeAnomalyEventSubtypeConfig existingSubtypeConfig, NativeAnomalyEventSubtypeConfig updatedSubtypeConfig) {
        if (existingSubtypeConfig instanceof ThresholdedRcfConfig existingThresholdedRcfConfig && updatedSubtypeConfig instanceof ThresholdedRcfConfig updatedThresholdedRcfConfig) {
            // For example, changing sampleSize from 256 to 512 makes the comparison false and the
            // update is rejected, while a field outside this list may change freely.
            return Objects.equals(existingThresholdedRcfConfig.featureField(), updatedThresholdedRcfConfig.featureField()) &&
                    Objects.equals(existingThresholdedRcfConfig.featureFunction(), updatedThresholdedRcfConfig.featureFunction()) &&
                    existingThresholdedRcfConfig.shingleSize() == updatedThresholdedRcfConfig.shingleSize() &&
                    existingThresholdedRcfConfig.numberOfTrees() == updatedThresholdedRcfConfig.numberOfTrees() &&
                    existingThresholdedRcfConfig.sampleSize() == updatedThresholdedRcfConfig.sampleSize() &&
                    Objects.equals(existingThresholdedRcfConfig.categoryField(), updatedThresholdedRcfConfig.categoryField()) &&
                    Objects.equals(existingThresholdedRcfConfig.query(), updatedThresholdedRcfConfig.query())
                    ;
        } else {
            return Objects.equals(existingSubtypeConfig, updatedSubtypeConfig);
        }
    }
}
