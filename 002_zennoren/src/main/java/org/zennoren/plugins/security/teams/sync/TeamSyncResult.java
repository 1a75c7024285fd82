/*
 * Immutable outcome of a team sync run: a success flag, a message, error strings, and the sets of
 * teams created, deleted and updated. Instances come only from the AutoValue-generated builder,
 * which builder() obtains through Builder.create(). Jackson writes each accessor under its
 * snake_case property name.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.security.teams.TeamDTO;

@AutoValue
public abstract class TeamSyncResult {

    @JsonProperty("success")
    public abstract boolean success();

    @JsonProperty("message")
    public abstract String message();

    @JsonProperty("errors")
    public abstract ImmutableSet<String> errors();

    @JsonProperty("created_teams")
    public abstract ImmutableSet<TeamDTO> createdTeams();

    @JsonProperty("deleted_teams")
    public abstract ImmutableSet<TeamDTO> deletedTeams();

    @JsonProperty("updated_teams")
    public abstract ImmutableSet<TeamDTO> updatedTeams();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public static Builder create() {
            // The four collections start as empty sets, so callers only need to set success and
            // message before build(). AutoValue rejects an unset non-null property at build()
            // time. The Set arguments are turned into ImmutableSet values by the generated
            // builder.
            return new AutoValue_TeamSyncResult.Builder()
                    .errors(Collections.emptySet())
                    .createdTeams(Collections.emptySet())
                    .deletedTeams(Collections.emptySet())
                    .updatedTeams(Collections.emptySet());
        }

        public abstract Builder success(boolean success);

        public abstract Builder message(String message);

        public abstract Builder errors(Set<String> errors);

        public abstract Builder createdTeams(Set<TeamDTO> teams);

        public abstract Builder deletedTeams(Set<TeamDTO> teams);

        public abstract Builder updatedTeams(Set<TeamDTO> teams);

        public abstract TeamSyncResult build();
    }
}
