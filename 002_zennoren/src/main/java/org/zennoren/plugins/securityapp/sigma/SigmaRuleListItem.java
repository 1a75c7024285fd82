/*
 * Immutable row model for listing Sigma rules, built through its Builder and serialized to JSON
 * under the snake_case name on each accessor. The schedule is carried as plain numbers with
 * separate unit strings, and event_definition_id links the row to the event definition the rule
 * belongs to. Only id, status and last_run may be null; build() rejects any other property left
 * unset.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.joda.time.DateTime;

/**
 * One Sigma rule as a rule list shows it: title, level, status, schedule in units, streams,
 * notifications, filters and its query.
 */
@AutoValue
public abstract class SigmaRuleListItem {
    /**
     * Nullable, so a row can be built without an id.
     */
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("level")
    public abstract String level();

    @Nullable
    @JsonProperty("status")
    public abstract String status();

    /**
     * Nullable, so readers of a row must handle a missing last run time.
     */
    @Nullable
    @JsonProperty("last_run")
    public abstract DateTime lastRun();

    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    @JsonProperty("enabled")
    public abstract boolean enabled();

    /**
     * The JSON name is "source" while the accessor and the builder setter are ruleSource, so code
     * and wire names differ here.
     */
    @JsonProperty("source")
    public abstract String ruleSource();

    /**
     * ImmutableSet collapses duplicate stream ids and keeps insertion order; the builder accepts
     * any Set and copies it into this form.
     */
    @JsonProperty("streams")
    public abstract ImmutableSet<String> streams();

    @JsonProperty("notifications")
    public abstract ImmutableSet<String> notifications();

    /**
     * Read together with searchWithinUnit; the number on its own carries no unit, and the same
     * holds for executeEvery.
     */
    @JsonProperty("search_within")
    public abstract long searchWithin();

    @JsonProperty("execute_every")
    public abstract long executeEvery();

    @JsonProperty("search_within_unit")
    public abstract String searchWithinUnit();

    @JsonProperty("execute_every_unit")
    public abstract String executeEveryUnit();

    /**
     * A List, so order and duplicates are kept as given, unlike streams and notifications.
     */
    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    @JsonProperty("event_definition_id")
    public abstract String eventDefinitionId();

    @JsonProperty("query")
    public abstract String query();

    /**
     * Any non-nullable property left unset, including the primitives enabled, searchWithin and
     * executeEvery, makes build() throw IllegalStateException.
     */
    public static Builder builder() {
        return new AutoValue_SigmaRuleListItem.Builder();
    }

    /**
     * Copies every property into a new builder, so a changed row is made with toBuilder(), one
     * setter and build().
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder title(String title);

        public abstract Builder level(String level);

        public abstract Builder status(String status);

        public abstract Builder lastRun(DateTime lastRun);

        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract Builder enabled(boolean enabled);

        public abstract Builder ruleSource(String ruleSource);

        public abstract Builder streams(Set<String> streams);

        public abstract Builder notifications(Set<String> notifications);

        public abstract Builder searchWithin(long searchWithin);

        public abstract Builder executeEvery(long executeEvery);

        public abstract Builder searchWithinUnit(String searchWithinUnit);

        public abstract Builder executeEveryUnit(String executeEveryUnit);

        public abstract Builder filters(List<UsedSearchFilter> filters);

        public abstract Builder eventDefinitionId(String eventDefinitionId);

        public abstract Builder query(String query);

        public abstract SigmaRuleListItem build();
    }
}
