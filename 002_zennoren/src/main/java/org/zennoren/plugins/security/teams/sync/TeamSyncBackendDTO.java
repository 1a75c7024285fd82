/*
 * Holds one team sync configuration as an immutable value mapped to JSON and MongoDB and built
 * through Builder. Jackson also uses Builder to read it, and picks the concrete config class from
 * its type property. withId and forAuthServiceBackend return changed copies made through toBuilder
 * and leave the original as it was. validate checks only the backend's own settings.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.rest.ValidationResult;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.security.authservice.AuthServiceBackendDTO;

/**
 * The team sync configuration of one auth service backend: which remote groups become teams
 * (selection type and selection), the roles new teams get, and the backend's own settings.
 */
@AutoValue
@JsonDeserialize(builder = TeamSyncBackendDTO.Builder.class)
public abstract class TeamSyncBackendDTO implements MongoEntity {
    public enum SelectionType {
        ALL, INCLUDE, EXCLUDE
    }

    @Nullable
    @JsonProperty("id")
    @Id
    @ObjectId
    public abstract String id();

    @JsonProperty("auth_service_backend_id")
    public abstract String authServiceBackendId();

    /**
     * Works with selection: ALL ignores the set, INCLUDE keeps only group ids in it, and EXCLUDE
     * drops them.
     */
    @JsonProperty("selection_type")
    public abstract SelectionType selectionType();

    /**
     * Holds remote group ids compared with RemoteGroup.id. For a group known only by its name,
     * that id is the name itself.
     */
    @JsonProperty("selection")
    public abstract ImmutableSet<String> selection();

    /**
     * Roles that each newly created synced team starts with. A sync that finds an existing team
     * changes only its name and description, so that team keeps its roles.
     */
    @JsonProperty("default_roles")
    public abstract ImmutableSet<String> defaultRoles();

    @JsonProperty("config")
    public abstract TeamSyncBackendConfig config();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    public TeamSyncBackendDTO withId(String id) {
        return toBuilder().id(id).build();
    }

    /**
     * The same configuration, bound to the given auth service backend.
     */
    public TeamSyncBackendDTO forAuthServiceBackend(AuthServiceBackendDTO authServiceBackend) {
        // Replaces whatever backend id the configuration carried before with the given backend's
        // id.
        return toBuilder().authServiceBackendId(authServiceBackend.id()).build();
    }

    /**
     * Validates the backend's own settings.
     */
    public ValidationResult validate() {
        // Makes a fresh result on each call. Only config is checked, so selection, selection type
        // and default roles are never flagged here.
        final ValidationResult result = new ValidationResult();
        config().validate(result);
        return result;
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * All groups are selected and new teams get no roles, unless the JSON says otherwise.
         */
        @JsonCreator
        public static Builder create() {
            // authServiceBackendId and config have no default, so build throws if either was never
            // set. id may stay unset because the property is nullable.
            return new AutoValue_TeamSyncBackendDTO.Builder()
                    .selectionType(SelectionType.ALL)
                    .selection(Collections.emptySet())
                    .defaultRoles(Collections.emptySet());
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("auth_service_backend_id")
        public abstract Builder authServiceBackendId(String authServiceBackendId);

        @JsonProperty("selection_type")
        public abstract Builder selectionType(SelectionType selectionType);

        @JsonProperty("selection")
        public abstract Builder selection(Set<String> selection);

        @JsonProperty("default_roles")
        public abstract Builder defaultRoles(Set<String> defaultRoles);

        @JsonProperty("config")
        public abstract Builder config(TeamSyncBackendConfig config);

        public abstract TeamSyncBackendDTO build();
    }
}
