/*
 * Holds the group search settings for a team sync backend over LDAP: the base to search for
 * groups, the filter that picks them, and the attributes that give each team its unique id and its
 * name. Jackson builds it through Builder.create(), which presets the type and the two attribute
 * names, and then applies the JSON setters. validate() checks the finished object and reports each
 * problem under its JSON field name.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.graylog2.plugin.rest.ValidationResult;

/**
 * The type name must match the "ldap" set in Builder.create(), because TeamSyncService picks the
 * backend factory by config().type().
 */
@JsonDeserialize(builder = LDAPTeamSyncBackendConfig.Builder.class)
@JsonTypeName(LDAPTeamSyncBackend.TYPE_NAME)
@AutoValue
public abstract class LDAPTeamSyncBackendConfig implements TeamSyncBackendConfig {
    /**
     * JSON field names, shared by the accessors, the builder setters and validate(), so an error
     * is reported under the same key the client sent.
     */
    private static final String FIELD_GROUP_SEARCH_BASE = "group_search_base";
    private static final String FIELD_GROUP_SEARCH_PATTERN = "group_search_pattern";
    private static final String FIELD_TEAM_UNIQUE_ID_ATTRIBUTE = "team_unique_id_attribute";
    private static final String FIELD_TEAM_NAME_ATTRIBUTE = "team_name_attribute";

    /**
     * Group search settings have no default, so JSON without them fails at build(), before
     * validate() runs.
     */
    @JsonProperty(FIELD_GROUP_SEARCH_BASE)
    public abstract String groupSearchBase();

    @JsonProperty(FIELD_GROUP_SEARCH_PATTERN)
    public abstract String groupSearchPattern();

    @JsonProperty(FIELD_TEAM_UNIQUE_ID_ATTRIBUTE)
    public abstract String teamUniqueIdAttribute();

    @JsonProperty(FIELD_TEAM_NAME_ATTRIBUTE)
    public abstract String teamNameAttribute();

    /**
     * Adds one error per failing field; the group search pattern must parse as an LDAP filter.
     */
    @Override
    public void validate(ValidationResult result) {
        // isBlank treats null, empty and whitespace-only values alike, so "   " is rejected as
        // well.
        if (StringUtils.isBlank(groupSearchBase())) {
            result.addError(FIELD_GROUP_SEARCH_BASE, "Group search base cannot be empty.");
        }
        // A blank pattern gets only the "empty" error; the parse check in the else branch is
        // skipped for it.
        if (StringUtils.isBlank(groupSearchPattern())) {
            result.addError(FIELD_GROUP_SEARCH_PATTERN, "Group search pattern cannot be empty.");
        } else {
            // Filter.create is used only as a syntax check and its result is thrown away; a
            // pattern such as "(cn=*" with an unclosed parenthesis throws LDAPException and adds
            // the parse error.
            try {
                Filter.create(groupSearchPattern());
            } catch (LDAPException e) {
                result.addError(FIELD_GROUP_SEARCH_PATTERN, "Group search pattern cannot be parsed. " +
                        "It must be a valid LDAP filter.");
            }
        }
        // Both attribute names start with non-blank defaults, so these errors come only from
        // values the caller set explicitly.
        if (StringUtils.isBlank(teamUniqueIdAttribute())) {
            result.addError(FIELD_TEAM_UNIQUE_ID_ATTRIBUTE, "Team unique ID attribute cannot be empty.");
        }
        if (StringUtils.isBlank(teamNameAttribute())) {
            result.addError(FIELD_TEAM_NAME_ATTRIBUTE, "Team name attribute cannot be empty.");
        }
    }

    /**
     * Copies every property, including type, into a new builder so a single field can be replaced.
     */
    public abstract Builder toBuilder();

    /**
     * Goes through create() so code-built configs get the same type and attribute defaults as
     * configs read from JSON.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder implements TeamSyncBackendConfig.Builder<Builder> {
        /**
         * JSON without the attribute names gets "entryUUID" for the unique id and "cn" for the
         * name. Group search base and pattern have no default.
         */
        @JsonCreator
        public static Builder create() {
            // type is set here rather than read from JSON, so every instance carries the backend's
            // TYPE_NAME.
            return new AutoValue_LDAPTeamSyncBackendConfig.Builder()
                    .type(LDAPTeamSyncBackend.TYPE_NAME)
                    .teamUniqueIdAttribute("entryUUID")
                    .teamNameAttribute("cn");
        }

        /**
         * Each setter is bound to the same JSON name as its accessor, so serialized output reads
         * back in unchanged.
         */
        @JsonProperty(FIELD_GROUP_SEARCH_BASE)
        public abstract Builder groupSearchBase(String groupSearchBase);

        @JsonProperty(FIELD_GROUP_SEARCH_PATTERN)
        public abstract Builder groupSearchPattern(String groupSearchPattern);

        @JsonProperty(FIELD_TEAM_UNIQUE_ID_ATTRIBUTE)
        public abstract Builder teamUniqueIdAttribute(String teamUniqueIdAttribute);

        @JsonProperty(FIELD_TEAM_NAME_ATTRIBUTE)
        public abstract Builder teamNameAttribute(String teamNameAttribute);

        public abstract LDAPTeamSyncBackendConfig build();
    }
}
