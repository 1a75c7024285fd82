/*
 * Holds a Sigma rule for export and import through content packs, with most settings wrapped in
 * ValueReference so a pack can supply them as parameters. Jackson builds it from JSON, ignoring
 * unknown fields, and the compact constructor then fills defaults so that callers never see null
 * collections or Optionals. Code that builds one by hand uses the Builder, which checks the three
 * required references and wraps the cron and summary values before calling the same constructor.
 * title, remediationSteps and eventProcedureId are not defaulted and stay null when absent.
 */
package org.zennoren.plugins.securityapp.sigma.contentpack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.zennoren.events.contentpack.entities.EventNotificationHandlerConfigEntity;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A Sigma rule as a content pack holds it: each value a reference that can name a parameter of the
 * pack. Streams are the pack's stream entity ids; the rule source is parsed again on install.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SigmaRuleEntity(@JsonProperty("scope") ValueReference scope,
                              @JsonProperty("title") @Nullable ValueReference title,
                              @JsonProperty("rule_source") ValueReference ruleSource,
                              @JsonProperty("remediation_steps") @Nullable ValueReference remediationSteps,
                              @JsonProperty("streams") Set<ValueReference> streams,
                              @JsonProperty("stream_categories") Set<ValueReference> streamCategories,
                              @JsonProperty("search_within_ms") ValueReference searchWithinMs,
                              @JsonProperty("execute_every_ms") ValueReference executeEveryMs,
                              @JsonProperty("use_cron_scheduling") ValueReference useCronScheduling,
                              @JsonProperty("cron_expression") Optional<ValueReference> cronExpression,
                              @JsonProperty("cron_timezone") Optional<ValueReference> cronTimezone,
                              @JsonProperty("event_summary_template") Optional<ValueReference> eventSummaryTemplate,
                              @JsonProperty("event_procedure") @Nullable ValueReference eventProcedureId,
                              @JsonProperty("filters") List<UsedSearchFilter> filters,
                              @JsonProperty("notifications") List<EventNotificationHandlerConfigEntity> notifications) {
    public SigmaRuleEntity {
        // Jackson passes null for an absent property, so each line here replaces that null with a
        // default; a rule without "scope" gets the literal reference DEFAULT.
        scope = scope == null ? ValueReference.of("DEFAULT") : scope;
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set do not reach
        // the record, duplicates collapse, and a null element throws NullPointerException; a pack
        // without "streams" ends up with an empty set.
        streams = streams == null ? Set.of() : Set.copyOf(streams);
        streamCategories = streamCategories == null ? Set.of() : Set.copyOf(streamCategories);
        // Cron scheduling defaults to a literal false reference rather than a pack parameter.
        useCronScheduling = useCronScheduling == null ? ValueReference.of(false) : useCronScheduling;
        // The Optional components can still be null when the constructor is called directly or
        // Jackson leaves them unset, hence the explicit empty Optionals.
        cronExpression = cronExpression == null ? Optional.empty() : cronExpression;
        cronTimezone = cronTimezone == null ? Optional.empty() : cronTimezone;
        eventSummaryTemplate = eventSummaryTemplate == null ? Optional.empty() : eventSummaryTemplate;
        // List.copyOf keeps order and duplicates but, like Set.copyOf above, rejects null
        // elements.
        filters = filters == null ? List.of() : List.copyOf(filters);
        notifications = notifications == null ? List.of() : List.copyOf(notifications);
    }

    // Every builder field starts null, and the constructor's defaults apply to whatever is left
    // unset.
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ValueReference scope;
        private ValueReference title;
        private ValueReference ruleSource;
        private ValueReference remediationSteps;
        private Set<ValueReference> streams;
        private Set<ValueReference> streamCategories;
        private ValueReference searchWithinMs;
        private ValueReference executeEveryMs;
        private ValueReference useCronScheduling;
        /**
         * The builder keeps the cron and summary values as plain references; build() wraps each
         * one with Optional.ofNullable, so an unset one becomes an empty Optional.
         */
        private ValueReference cronExpression;
        private ValueReference cronTimezone;
        private ValueReference eventSummaryTemplate;
        private ValueReference eventProcedureId;
        private List<UsedSearchFilter> filters;
        private List<EventNotificationHandlerConfigEntity> notifications;

        public Builder scope(ValueReference scope) {
            this.scope = scope;
            return this;
        }

        public Builder title(ValueReference title) {
            this.title = title;
            return this;
        }

        public Builder ruleSource(ValueReference ruleSource) {
            this.ruleSource = ruleSource;
            return this;
        }

        public Builder remediationSteps(ValueReference remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        /**
         * The set is stored as given and only copied in the constructor during build(), so changes
         * made to it after this call but before build() still show up.
         */
        public Builder streams(Set<ValueReference> streams) {
            this.streams = streams;
            return this;
        }

        public Builder streamCategories(Set<ValueReference> streamCategories) {
            this.streamCategories = streamCategories;
            return this;
        }

        public Builder searchWithinMs(ValueReference searchWithinMs) {
            this.searchWithinMs = searchWithinMs;
            return this;
        }

        public Builder executeEveryMs(ValueReference executeEveryMs) {
            this.executeEveryMs = executeEveryMs;
            return this;
        }

        public Builder useCronScheduling(ValueReference useCronScheduling) {
            this.useCronScheduling = useCronScheduling;
            return this;
        }

        public Builder cronExpression(ValueReference cronExpression) {
            this.cronExpression = cronExpression;
            return this;
        }

        public Builder cronTimezone(ValueReference cronTimezone) {
            this.cronTimezone = cronTimezone;
            return this;
        }

        public Builder eventSummaryTemplate(ValueReference eventSummaryTemplate) {
            this.eventSummaryTemplate = eventSummaryTemplate;
            return this;
        }

        public Builder eventProcedureId(ValueReference eventProcedureId) {
            this.eventProcedureId = eventProcedureId;
            return this;
        }

        public Builder filters(List<UsedSearchFilter> filters) {
            this.filters = filters;
            return this;
        }

        public Builder notifications(List<EventNotificationHandlerConfigEntity> notifications) {
            this.notifications = notifications;
            return this;
        }

        public SigmaRuleEntity build() {
            // Only these three are checked. Leaving scope or useCronScheduling unset is allowed
            // because the constructor defaults them, while title, remediation steps and event
            // procedure simply stay null. The constructor itself does not check these three.
            if (ruleSource == null || searchWithinMs == null || executeEveryMs == null) {
                throw new IllegalStateException("Missing required properties: ruleSource, searchWithinMs or executeEveryMs");
            }
            // The argument order must match the record components; many of them share the type
            // ValueReference, so a swapped pair still compiles.
            return new SigmaRuleEntity(scope, title, ruleSource, remediationSteps, streams, streamCategories,
                    searchWithinMs, executeEveryMs, useCronScheduling, Optional.ofNullable(cronExpression),
                    Optional.ofNullable(cronTimezone), Optional.ofNullable(eventSummaryTemplate), eventProcedureId,
                    filters, notifications);
        }
    }
}
