/*
 * Builds the client-facing summary of a Sigma rule as an AutoValue value type whose getters and
 * builder setters share the same JSON names. fromDto reads a stored SigmaRuleDto and its parsed
 * rule and derives the values that are not stored directly: the query string for detection rules,
 * the replay flag for correlation rules, the hunting flag from tags, lowercase status and level,
 * and defaults for scope and entity source. It then turns the stored millisecond durations into a
 * count plus a unit. It returns the builder unbuilt, and notifications is not set there, so the
 * caller must set it before build(). toBuilder lets an existing summary be copied with changes.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryBuilder;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.CorrelationType;
import org.zennoren.plugins.securityapp.sigma.rules.correlation.SigmaCorrelationRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.rest.models.system.lookup.ScopedResponse;
import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoValue
public abstract class SigmaRuleSummary implements ScopedResponse {

    /**
     * Used only to report a failed query creation in fromDto.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleSummary.class);

    /**
     * Getters and builder setters both refer to these key constants, so a key is renamed in one
     * place and reading and writing keep the same JSON name.
     */
    public static final String FIELD_SEARCH_WITHIN = "search_within";
    public static final String FIELD_EXECUTE_EVERY = "execute_every";
    public static final String FIELD_SEARCH_WITHIN_UNIT = "search_within_unit";
    public static final String FIELD_EXECUTE_EVERY_UNIT = "execute_every_unit";
    public static final String FIELD_QUERY = "query";
    public static final String FIELD_IS_HUNTING_QUERY = "is_hunting_query";
    public static final String FIELD_USE_EVENT_DEFINITION_REPLAY = "use_event_definition_replay";

    /**
     * Stored in lower case because tagsContainHunting lowercases each tag before comparing it with
     * this value.
     */
    private static final String HUNTING_QUERY = "hunting.query";

    @JsonProperty("id")
    @Nullable
    public abstract String id();

    @Nullable
    @JsonProperty("_scope")
    public abstract String scope();

    @Nullable
    @JsonProperty("_entity_source")
    public abstract EntitySource entitySource();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("level")
    public abstract String level();

    @JsonProperty("status")
    @Nullable
    public abstract String status();

    @Nullable
    @JsonProperty("last_run")
    public abstract DateTime lastRun();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    @JsonProperty("enabled")
    public abstract boolean enabled();

    @JsonProperty("source")
    public abstract String ruleSource();

    /**
     * The Jackson converter runs only when this value is written out as JSON, so the stored
     * remediation text is not changed by it.
     */
    @Nullable
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    @JsonProperty("remediation_steps")
    public abstract String remediationSteps();

    @JsonProperty("streams")
    public abstract ImmutableSet<String> streams();

    @JsonProperty("stream_categories")
    public abstract ImmutableSet<String> streamCategories();

    @JsonProperty("notifications")
    public abstract ImmutableSet<String> notifications();

    /**
     * This is a count in searchWithinUnit and not milliseconds; setDurationAndUnits fills both.
     */
    @JsonProperty(FIELD_SEARCH_WITHIN)
    public abstract long searchWithin();

    @JsonProperty(FIELD_EXECUTE_EVERY)
    public abstract long executeEvery();

    @JsonProperty(FIELD_SEARCH_WITHIN_UNIT)
    public abstract String searchWithinUnit();

    @JsonProperty(FIELD_EXECUTE_EVERY_UNIT)
    public abstract String executeEveryUnit();

    @JsonProperty("use_cron_scheduling")
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty("cron_expression")
    public abstract String cronExpression();

    @Nullable
    @JsonProperty("cron_timezone")
    public abstract String cronTimezone();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    @JsonProperty("event_definition_id")
    public abstract String eventDefinitionId();

    @JsonProperty(FIELD_QUERY)
    public abstract String query();

    @JsonProperty(FIELD_IS_HUNTING_QUERY)
    public abstract boolean isHuntingQuery();

    @JsonProperty(FIELD_USE_EVENT_DEFINITION_REPLAY)
    public abstract boolean useEventDefinitionReplay();

    @Nullable
    @JsonProperty("event_procedure_id")
    public abstract String eventProcedureId();

    /**
     * Empty when the builder was given null for the template.
     */
    @JsonProperty("event_summary_template")
    public abstract Optional<String> eventSummaryTemplate();

    public static SigmaRuleSummary.Builder builder() {
        return SigmaRuleSummary.Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * The isHuntingQuery default matters because fromDto sets that flag only when the parsed
         * rule has tags. Without a default, AutoValue's build() would throw for the unset
         * primitive.
         */
        @JsonCreator
        public static SigmaRuleSummary.Builder create() {
            return new AutoValue_SigmaRuleSummary.Builder()
                    .isHuntingQuery(false);
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("_scope")
        public abstract Builder scope(String scope);

        @JsonProperty("_entity_source")
        public abstract Builder entitySource(EntitySource entitySource);

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("title")
        public abstract Builder title(String title);

        @JsonProperty("level")
        public abstract Builder level(String level);

        @JsonProperty("status")
        public abstract Builder status(String status);

        @JsonProperty("updated_at")
        public abstract Builder updatedAt(DateTime updatedAt);

        @JsonProperty("source")
        public abstract Builder ruleSource(String ruleSource);

        @JsonProperty("enabled")
        public abstract Builder enabled(boolean enabled);
        @JsonProperty("remediation_steps")
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("stream_categories")
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty("notifications")
        public abstract Builder notifications(Set<String> notifications);

        @JsonProperty(FIELD_SEARCH_WITHIN)
        public abstract Builder searchWithin(long searchWithin);

        @JsonProperty(FIELD_SEARCH_WITHIN_UNIT)
        public abstract Builder searchWithinUnit(String searchWithinUnit);

        @JsonProperty("last_run")
        public abstract Builder lastRun(DateTime lastRun);

        @JsonProperty(FIELD_EXECUTE_EVERY)
        public abstract Builder executeEvery(long executeEvery);

        @JsonProperty(FIELD_EXECUTE_EVERY_UNIT)
        public abstract Builder executeEveryUnit(String executeEveryUnit);

        @JsonProperty("use_cron_scheduling")
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty("cron_expression")
        public abstract Builder cronExpression(String cronExpression);

        @JsonProperty("cron_timezone")
        public abstract Builder cronTimezone(String cronTimezone);

        @JsonProperty("filters")
        public abstract Builder filters(List<UsedSearchFilter> filters);

        /**
         * Stored as an ObjectId in MongoDB, like id, but exposed as a String.
         */
        @ObjectId
        @JsonProperty("event_definition_id")
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_QUERY)
        public abstract Builder query(String query);

        @JsonProperty(FIELD_IS_HUNTING_QUERY)
        public abstract Builder isHuntingQuery(boolean isHuntingQuery);

        @JsonProperty(FIELD_USE_EVENT_DEFINITION_REPLAY)
        public abstract Builder useEventDefinitionReplay(boolean useEventDefinitionReplay);

        @JsonProperty("event_procedure_id")
        public abstract Builder eventProcedureId(String eventProcedureId);

        @JsonProperty("event_summary_template")
        public abstract Builder eventSummaryTemplate(@Nullable String eventSummaryTemplate);

        public abstract SigmaRuleSummary build();
    }

    /**
     * Copies every property into a new builder, so single fields can be changed and a new summary
     * built.
     */
    public abstract SigmaRuleSummary.Builder toBuilder();

    /**
     * Maps a stored rule to a summary builder. Fields are copied as they are, except scope, entity
     * source, status, level, query, replay, hunting flag and durations, which are derived or
     * defaulted below.
     */
    public static SigmaRuleSummary.Builder fromDto(SigmaRuleDto value) {

        // Status and level are read up front; a null for either becomes an empty string in the
        // builder rather than a missing value.
        final Status status = value.parsedRule().status();
        final Level level = value.parsedRule().level();
        // The query stays empty for correlation rules and when query creation throws, so the
        // summary can still be built in both cases.
        String query = "";
        boolean useEventDefinitionReplay = false;

        try {
            if (value.parsedRule() instanceof SigmaDetectionRule detectionRule) {
                query = SigmaQueryBuilder.createQueryString(detectionRule.detection());
            } else if (value.parsedRule() instanceof SigmaCorrelationRule correlationRule) {
                // Replay is switched on only for EVENT_COUNT and VALUE_COUNT correlations; every
                // other correlation type, and every detection rule, keeps false.
                useEventDefinitionReplay = correlationRule.correlation().type() == CorrelationType.EVENT_COUNT || correlationRule.correlation().type() == CorrelationType.VALUE_COUNT;
            }
        } catch (SigmaQueryCreationException e) {
            // The exception is logged and not rethrown, so fromDto still returns a builder, with
            // an empty query.
            LOG.error("Unable to create query string for existing Sigma rule {}. This is an illegal state.", value.title());
        }

        // When the rule carries no entity source, a minimal one holding only the entity type
        // "sigma_rule" is used.
        final EntitySource entitySource = value.entitySource().isPresent() ?
                value.entitySource().get() :
                EntitySource.builder()
                        .entityType("sigma_rule")
                        .build();

        final var builder = SigmaRuleSummary.builder()
                .id(value.id())
                .scope(value.scope() != null ? value.scope() : "DEFAULT")
                .entitySource(entitySource)
                .type(value.parsedRule().type())
                .title(value.title())
                .status(status != null ? status.toString().toLowerCase(Locale.ROOT) : "")
                .level(level != null ? level.toString().toLowerCase(Locale.ROOT) : "")
                .lastRun(value.lastRun())
                .updatedAt(value.updatedAt())
                .enabled(value.enabled())
                .ruleSource(value.ruleSource())
                .remediationSteps(value.remediationSteps())
                .streams(value.streams())
                .streamCategories(value.streamCategories())
                .filters(value.filters())
                .eventDefinitionId(value.eventDefinitionId())
                .query(query)
                .useCronScheduling(value.useCronScheduling())
                .cronExpression(value.cronExpression())
                .cronTimezone(value.cronTimezone())
                .useEventDefinitionReplay(useEventDefinitionReplay)
                .eventSummaryTemplate(value.eventSummaryTemplate())
                .eventProcedureId(value.eventProcedureId());

        // Only a non-null tag list replaces the false default set in Builder.create().
        if (value.parsedRule() != null && value.parsedRule().tags() != null) {
            builder.isHuntingQuery(tagsContainHunting(value.parsedRule().tags()));
        }

        // This call must run before build(), because the two durations and their units are
        // required properties and are set only here.
        setDurationAndUnits(builder, value);

        return builder;
    }

    /**
     * Null tags are skipped, and the match ignores case: for ["attack.t1059", "Hunting.Query"] the
     * second tag lowercases to "hunting.query", so the result is true.
     */
    private static boolean tagsContainHunting(List<String> tags) {
        return tags.stream().filter(Objects::nonNull).anyMatch(tag -> tag.toLowerCase(Locale.ROOT).equals(HUNTING_QUERY));
    }

    /**
     * Converts each millisecond duration into the largest of seconds, minutes or hours in which
     * the count is at least 1, and stores the count with the matching unit name.
     */
    private static void setDurationAndUnits(SigmaRuleSummary.Builder builder, SigmaRuleDto dto) {
        // Integer division drops the remainder: 1_500 ms becomes 1 second, and any value under
        // 1_000 ms becomes 0.
        long searchWithin = dto.searchWithinMs() / 1000;
        long executeEvery = dto.executeEveryMs() / 1000;

        // Below 60 seconds the value stays in seconds; 59_999 ms gives 59 SECONDS.
        if (searchWithin < 60) {
            builder.searchWithinUnit("SECONDS");
        } else {
            // Each step down truncates. 90_000 ms gives 90 s, then 1 MINUTES, so the extra 30
            // seconds are lost.
            searchWithin /= 60L;
            if (searchWithin < 60L) {
                builder.searchWithinUnit("MINUTES");
            } else {
                // 5_400_000 ms gives 5400 s, then 90 min, then 1 HOURS. Hours is the largest unit,
                // so two days give 48 HOURS.
                searchWithin /= 60L;
                builder.searchWithinUnit("HOURS");
            }
        }

        // The interval is converted by the same steps but independently, so the two durations can
        // end up in different units.
        if (executeEvery < 60L) {
            builder.executeEveryUnit("SECONDS");
        } else {
            executeEvery /= 60L;
            if (executeEvery < 60L) {
                builder.executeEveryUnit("MINUTES");
            } else {
                executeEvery /= 60L;
                builder.executeEveryUnit("HOURS");
            }
        }

        // The counts are set only after both conversions, so each count matches the unit chosen
        // for it above.
        builder.searchWithin(searchWithin)
                .executeEvery(executeEvery);
    }
}
