/*
 * Describes one group found by a team sync test and how it is written as JSON, with snake_case
 * keys such as members_total and members_excerpt. Instances come from builder(), and its build
 * rejects the result unless all six properties were set.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * One group that a team sync test found: its id, name and title, and some of its members.
 */
@AutoValue
public abstract class TeamSyncBackendTestGroupResult {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    /**
     * The full member count, kept apart from members_excerpt, which holds only some of the
     * members.
     */
    @JsonProperty("members_total")
    public abstract long membersTotal();

    @JsonProperty("members_excerpt")
    public abstract List<String> membersExcerpt();

    public static Builder builder() {
        return new AutoValue_TeamSyncBackendTestGroupResult.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder name(String name);

        public abstract Builder title(String title);

        public abstract Builder description(String description);

        public abstract Builder membersTotal(long membersTotal);

        public abstract Builder membersExcerpt(List<String> membersExcerpt);

        public abstract TeamSyncBackendTestGroupResult build();
    }
}
