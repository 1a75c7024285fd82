/*
 * Models the claims an OAuth or OIDC provider returns for a user as an immutable value that
 * Jackson reads through the generated builder. Known claims map to typed Optional accessors, and
 * any other top-level property is collected into extraClaims by the builder's any-setter. merge
 * combines two such records with the primary taking precedence for scalar claims, while role and
 * team sets are unioned and array-valued extra claims are concatenated. The private select helper
 * decides, string by string, which side's value survives a merge.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoValue
@JsonDeserialize(builder = OauthUserinfo.Builder.class)
public abstract class OauthUserinfo {
    private static final Logger LOG = LoggerFactory.getLogger(org.zennoren.plugins.security.authservice.backend.OauthUserinfo.class);

    /**
     * These names are shared by the accessor annotations and the matching builder setter
     * annotations, so JSON reading and writing use the same keys on both sides.
     */
    private static final String FAMILY_NAME = "family_name";
    private static final String GIVEN_NAME = "given_name";
    private static final String MIDDLE_NAME = "middle_name";
    private static final String PREFERRED_USERNAME = "preferred_username";
    private static final String UPDATED_AT = "updated_at";
    private static final String EMAIL_VERIFIED = "email_verified";
    private static final String INITIAL_GRAYLOG_ROLES = "initial_graylog_roles";
    private static final String GRAYLOG_TEAMS = "graylog_teams";
    private static final String EXTRA_CLAIMS = "extra_claims";

    @JsonProperty
    public abstract Optional<String> sub();

    @JsonProperty
    public abstract Optional<String> name();

    @JsonProperty(FAMILY_NAME)
    public abstract Optional<String> familyName();

    @JsonProperty(GIVEN_NAME)
    public abstract Optional<String> givenName();

    @JsonProperty(MIDDLE_NAME)
    public abstract Optional<String> middleName();

    @JsonProperty
    public abstract Optional<String> nickname();

    @JsonProperty(PREFERRED_USERNAME)
    public abstract Optional<String> preferredUsername();

    @JsonProperty
    public abstract Optional<String> profile();

    @JsonProperty
    public abstract Optional<String> picture();

    @JsonProperty
    public abstract Optional<String> website();

    @JsonProperty
    public abstract Optional<String> gender();

    @JsonProperty
    public abstract Optional<String> birthdate();

    @JsonProperty
    public abstract Optional<String> zoneinfo();

    @JsonProperty
    public abstract Optional<String> locale();

    @JsonProperty(UPDATED_AT)
    public abstract Optional<String> updatedAt();

    @JsonProperty
    public abstract Optional<String> email();

    @JsonProperty(EMAIL_VERIFIED)
    public abstract Optional<Boolean> emailVerified();

    /**
     * Because Builder.create seeds this with an empty set, an instance built without the property
     * reports an Optional holding an empty set rather than an empty Optional.
     */
    @JsonProperty(INITIAL_GRAYLOG_ROLES)
    public abstract Optional<Set<String>> initialGraylogRoles();

    @JsonProperty(GRAYLOG_TEAMS)
    public abstract Optional<Set<String>> graylogTeams();

    /**
     * Filled by addExtraClaim for every JSON property that no named setter matches, so a
     * provider-specific claim such as a group list is reached by its key here.
     */
    @JsonProperty(EXTRA_CLAIMS)
    public abstract ImmutableMap<String, JsonNode> extraClaims();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * merge starts from the primary record's builder, so any field it does not explicitly reset
     * keeps the primary's value.
     */
    public abstract Builder toBuilder();

    /**
     * Builds a new record from two inputs without changing either: scalar strings come from
     * select, roles and teams are unioned, and extraClaims are merged key by key with the primary
     * winning conflicts except when both values are arrays.
     */
    @JsonIgnore
    public static OauthUserinfo merge(final OauthUserinfo userinfoPrimary, final OauthUserinfo userinfoSecondary) {
        // With one side null the other is returned unchanged, so two nulls give null and callers
        // must allow for that.
        if (userinfoPrimary == null) {
            return userinfoSecondary;
        }
        if (userinfoSecondary == null) {
            return userinfoPrimary;
        }
        LOG.debug("Merging claims: \n{}\n{}", userinfoPrimary, userinfoSecondary);

        // A mutable copy is needed because Map.merge below writes into it, and the primary's
        // extraClaims is an ImmutableMap.
        final Map<String, JsonNode> claims = new HashMap<>(userinfoPrimary.extraClaims());
        // Keys found only in the secondary are added as is; on a shared key two arrays are
        // concatenated in order, e.g. ["a"] and ["a","b"] become ["a","a","b"] with duplicates
        // kept, and any other pairing keeps the primary value.
        userinfoSecondary.extraClaims().forEach((key, value) -> claims.merge(key, value, (primaryValue, secondaryValue) -> {
            if (primaryValue.isArray() && secondaryValue.isArray()) {
                // The deep copy keeps addAll from changing the array node still held by the
                // primary record.
                final ArrayNode mergedArray = primaryValue.deepCopy();
                return mergedArray.addAll((ArrayNode) secondaryValue);
            }
            LOG.debug("Ignoring secondary value due to type mismatch: {}", secondaryValue);
            return primaryValue;
        }));

        // Sets drop duplicates, so primary roles {admin} and secondary roles {admin, reader} merge
        // to {admin, reader}; a missing Optional simply adds nothing.
        final Set<String> roles = new HashSet<>();
        userinfoPrimary.initialGraylogRoles().ifPresent(roles::addAll);
        userinfoSecondary.initialGraylogRoles().ifPresent(roles::addAll);
        final Set<String> teams = new HashSet<>();
        userinfoPrimary.graylogTeams().ifPresent(teams::addAll);
        userinfoSecondary.graylogTeams().ifPresent(teams::addAll);
        final Builder mergedBuilder = userinfoPrimary.toBuilder()
                .extraClaims(claims)
                .initialGraylogRoles(roles)
                .graylogTeams(teams);

        // Merge data by checking for primary and secondary provider, without overriding existing data with empty ones.
        mergedBuilder.sub(select(userinfoPrimary.sub(), userinfoSecondary.sub()));
        // Every string claim goes through select, which treats an empty string on the primary side
        // as absent and falls back to the secondary.
        mergedBuilder.name(select(userinfoPrimary.name(), userinfoSecondary.name()));
        mergedBuilder.familyName(select(userinfoPrimary.familyName(), userinfoSecondary.familyName()));
        mergedBuilder.givenName(select(userinfoPrimary.givenName(), userinfoSecondary.givenName()));
        mergedBuilder.middleName(select(userinfoPrimary.middleName(), userinfoSecondary.middleName()));
        mergedBuilder.nickname(select(userinfoPrimary.nickname(), userinfoSecondary.nickname()));
        mergedBuilder.preferredUsername(select(userinfoPrimary.preferredUsername(), userinfoSecondary.preferredUsername()));
        mergedBuilder.profile(select(userinfoPrimary.profile(), userinfoSecondary.profile()));
        mergedBuilder.picture(select(userinfoPrimary.picture(), userinfoSecondary.picture()));
        mergedBuilder.website(select(userinfoPrimary.website(), userinfoSecondary.website()));
        mergedBuilder.gender(select(userinfoPrimary.gender(), userinfoSecondary.gender()));
        mergedBuilder.birthdate(select(userinfoPrimary.birthdate(), userinfoSecondary.birthdate()));
        mergedBuilder.zoneinfo(select(userinfoPrimary.zoneinfo(), userinfoSecondary.zoneinfo()));
        mergedBuilder.locale(select(userinfoPrimary.locale(), userinfoSecondary.locale()));
        mergedBuilder.updatedAt(select(userinfoPrimary.updatedAt(), userinfoSecondary.updatedAt()));
        mergedBuilder.email(select(userinfoPrimary.email(), userinfoSecondary.email()));
        // Only presence counts here, so a primary value of false is kept even when the secondary
        // says true.
        mergedBuilder.emailVerified(userinfoPrimary.emailVerified().orElse(userinfoSecondary.emailVerified().orElse(null)));

        final OauthUserinfo result = mergedBuilder.build();
        LOG.debug("Merged claims: \n{}", result);
        return result;
    }

    @JsonIgnore
    private static String select(final Optional<String> primary, final Optional<String> secondary) {
        // Returns the primary string unless it is missing or empty, else the secondary or null;
        // for example "" and "bob" give "bob", and two empty Optionals give null, which clears the
        // field on the builder.
        return primary.isPresent() && !primary.get().isEmpty() ? primary.get() : secondary.orElse(null);
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {

        /**
         * Used by Jackson as the builder factory; seeding roles and teams with empty sets means
         * JSON without those properties still builds.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OauthUserinfo.Builder()
                    .initialGraylogRoles(Collections.emptySet())
                    .graylogTeams(Collections.emptySet());
        }

        @JsonProperty
        public abstract Builder sub(@Nullable String sub);

        @JsonProperty
        public abstract Builder name(@Nullable String name);

        @JsonProperty(FAMILY_NAME)
        public abstract Builder familyName(@Nullable String familyName);

        @JsonProperty(GIVEN_NAME)
        public abstract Builder givenName(@Nullable String givenName);

        @JsonProperty(MIDDLE_NAME)
        public abstract Builder middleName(@Nullable String middleName);

        @JsonProperty
        public abstract Builder nickname(@Nullable String nickname);

        @JsonProperty(PREFERRED_USERNAME)
        public abstract Builder preferredUsername(@Nullable String preferredUsername);

        @JsonProperty
        public abstract Builder profile(@Nullable String profile);

        @JsonProperty
        public abstract Builder picture(@Nullable String picture);

        @JsonProperty
        public abstract Builder website(@Nullable String website);

        @JsonProperty
        public abstract Builder gender(@Nullable String gender);

        @JsonProperty
        public abstract Builder birthdate(@Nullable String birthdate);

        @JsonProperty
        public abstract Builder zoneinfo(@Nullable String zoneinfo);

        @JsonProperty
        public abstract Builder locale(@Nullable String locale);

        @JsonProperty(UPDATED_AT)
        public abstract Builder updatedAt(@Nullable String updatedAt);

        @JsonProperty
        public abstract Builder email(@Nullable String email);

        @JsonProperty(EMAIL_VERIFIED)
        public abstract Builder emailVerified(@Nullable Boolean emailVerified);

        @JsonProperty(INITIAL_GRAYLOG_ROLES)
        public abstract Builder initialGraylogRoles(Set<String> initialGraylogRoles);

        @JsonProperty(GRAYLOG_TEAMS)
        public abstract Builder graylogTeams(Set<String> graylogTeams);

        @JsonProperty(EXTRA_CLAIMS)
        public abstract Builder extraClaims(Map<String, JsonNode> extraClaims);

        /**
         * Jackson routes each property not matched by a named setter here; Guava's
         * ImmutableMap.Builder fails at build time when the same key was put twice.
         */
        @JsonAnySetter
        public final Builder addExtraClaim(String field, JsonNode value) {
            extraClaimsBuilder().put(field, value);
            return this;
        }

        abstract ImmutableMap.Builder<String, JsonNode> extraClaimsBuilder();

        public abstract OauthUserinfo build();
    }

}
