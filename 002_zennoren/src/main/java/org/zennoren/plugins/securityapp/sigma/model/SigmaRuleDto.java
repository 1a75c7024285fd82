/*
 * Holds one stored Sigma rule as an immutable AutoValue value that Jackson and MongoJack read and
 * write under the FIELD_* names. Jackson builds instances through Builder, starting from
 * Builder.create(), so keys absent from a stored document keep the builder's defaults instead of
 * failing. The title is not stored; it is read from the parsed rule each time. To change a rule,
 * call toBuilder(), set the new values and build() a new instance.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.database.MongoEntity;
import org.graylog2.database.entities.source.EntitySource;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored Sigma rule ("sigma_rules" collection): the parsed rule and its source, the streams it
 * searches, its schedule, notifications and search filters, and the event definition that runs it.
 * The title is the parsed rule's title.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaRuleDto.Builder.class)
@AutoValue
public abstract class SigmaRuleDto implements MongoEntity {
    /**
     * These names are both the JSON keys and the MongoDB document fields, so renaming one means
     * documents stored under the old name no longer fill that property.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_SCOPE = "scope";
    public static final String FIELD_ENTITY_SOURCE = "_entity_source";
    public static final String FIELD_PARSED_RULE = "parsed_rule";
    public static final String FIELD_RULE_SOURCE = "rule_source";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_STREAM_CATEGORIES = "stream_categories";
    public static final String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    public static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    public static final String FIELD_USE_CRON_SCHEDULING = "use_cron_scheduling";
    public static final String FIELD_CRON_EXPRESSION = "cron_expression";
    public static final String FIELD_CRON_TIMEZONE = "cron_timezone";
    public static final String FIELD_FILTERS = "filters";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    public static final String FIELD_EVENT_PROCEDURE_ID = "event_procedure_id";
    public static final String FIELD_EVENT_SUMMARY_TEMPLATE = "event_summary_template";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_LAST_RUN = "last_run";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";

    /**
     * MongoJack maps this to the document's _id, stored as an ObjectId and seen here as its hex
     * string; it is nullable, so a rule can be built before it has an id.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    @Override
    public abstract String id();

    @Nullable
    @JsonProperty(FIELD_SCOPE)
    public abstract String scope();

    /**
     * Optional rather than nullable: the builder takes a plain EntitySource, and AutoValue leaves
     * the property empty when it is never set.
     */
    @JsonProperty(FIELD_ENTITY_SOURCE)
    public abstract Optional<EntitySource> entitySource();

    /**
     * Required: Builder.create() sets no default, so build() throws if the parsed rule is not set,
     * and title() relies on it being non-null.
     */
    @JsonProperty(FIELD_PARSED_RULE)
    public abstract SigmaRule parsedRule();

    /**
     * Also required with no default, so build() fails without the rule text.
     */
    @JsonProperty(FIELD_RULE_SOURCE)
    public abstract String ruleSource();

    @Nullable
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    public abstract String remediationSteps();

    /**
     * Never null once built: create() starts with an empty set, and a stored document without this
     * key keeps that empty set.
     */
    @JsonProperty(FIELD_STREAMS)
    public abstract Set<String> streams();

    @JsonProperty(FIELD_STREAM_CATEGORIES)
    public abstract Set<String> streamCategories();

    /**
     * Milliseconds; create() sets 0 for both this and executeEveryMs, so a rule built without them
     * has a zero window and a zero interval.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    public abstract long searchWithinMs();

    @JsonProperty(FIELD_EXECUTE_EVERY_MS)
    public abstract long executeEveryMs();

    /**
     * False by default; cronExpression and cronTimezone are nullable, and nothing in this class
     * ties them to this flag.
     */
    @JsonProperty(FIELD_USE_CRON_SCHEDULING)
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty(FIELD_CRON_EXPRESSION)
    public abstract String cronExpression();

    @Nullable
    @JsonProperty(FIELD_CRON_TIMEZONE)
    public abstract String cronTimezone();

    @JsonProperty(FIELD_FILTERS)
    public abstract List<UsedSearchFilter> filters();

    @JsonProperty(FIELD_NOTIFICATIONS)
    public abstract List<String> notifications();

    /**
     * Stored as an ObjectId.
     */
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
    public abstract String eventProcedureId();

    @Nullable
    @JsonProperty(FIELD_EVENT_SUMMARY_TEMPLATE)
    public abstract String eventSummaryTemplate();

    /**
     * created_at, updated_at and last_run have no default and stay null until set.
     */
    @Nullable
    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @Nullable
    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    @Nullable
    @JsonProperty(FIELD_LAST_RUN)
    public abstract DateTime lastRun();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    /**
     * Stored as an ObjectId; null until the rule's event definition is created.
     */
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    @JsonIgnore
    public String title() {
        return parsedRule().title();
    }

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a builder filled with this rule's values, which is the way to get a changed copy of
     * the immutable value.
     */
    public abstract Builder toBuilder();

    /**
     * Unknown keys are ignored here as well because Jackson deserializes through this builder
     * rather than through the value class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_SCOPE)
        public abstract Builder scope(String scope);

        @JsonProperty(FIELD_ENTITY_SOURCE)
        public abstract Builder entitySource(EntitySource entitySource);

        @JsonProperty(FIELD_PARSED_RULE)
        public abstract Builder parsedRule(SigmaRule parsedRule);

        @JsonProperty(FIELD_RULE_SOURCE)
        public abstract Builder ruleSource(String ruleSource);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty(FIELD_STREAMS)
        public abstract Builder streams(Set<String> streams);

        @JsonProperty(FIELD_STREAM_CATEGORIES)
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty(FIELD_EXECUTE_EVERY_MS)
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_USE_CRON_SCHEDULING)
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty(FIELD_CRON_EXPRESSION)
        public abstract Builder cronExpression(String cronExpression);

        @JsonProperty(FIELD_CRON_TIMEZONE)
        public abstract Builder cronTimezone(String cronTimezone);

        @JsonProperty(FIELD_FILTERS)
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty(FIELD_NOTIFICATIONS)
        public abstract Builder notifications(List<String> notifications);

        @JsonProperty(FIELD_EVENT_PROCEDURE_ID)
        public abstract Builder eventProcedureId(String eventProcedureId);

        @JsonProperty(FIELD_EVENT_SUMMARY_TEMPLATE)
        public abstract Builder eventSummaryTemplate(String eventSummaryTemplate);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_UPDATED_AT)
        public abstract Builder updatedAt(DateTime updatedAt);

        @JsonProperty(FIELD_LAST_RUN)
        public abstract Builder lastRun(DateTime lastRun);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        public abstract SigmaRuleDto build();

        /**
         * New rules are disabled, unscheduled by cron, and have no streams, filters or
         * notifications until they are set.
         */
        @JsonCreator
        public static Builder create() {
            // Example: a document holding only parsed_rule and rule_source loads with empty
            // streams, categories, filters and notifications, a 0 ms window and interval, cron off
            // and enabled false; any property without a default here must be present or build()
            // throws.
            return new AutoValue_SigmaRuleDto.Builder()
                    .streams(Set.of())
                    .streamCategories(Set.of())
                    .filters(List.of())
                    .notifications(List.of())
                    .searchWithinMs(0)
                    .executeEveryMs(0)
                    .useCronScheduling(false)
                    .enabled(false);
        }
    }
}
