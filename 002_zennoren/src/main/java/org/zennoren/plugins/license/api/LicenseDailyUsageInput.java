/*
 * Holds an immutable daily license that reports input-based accounting, built either from
 * daily-usage claims or from JSON through the generated AutoValue builder. Unknown JSON keys are
 * collected into additionalClaims, and on output they are flattened back beside the declared
 * fields. The traffic limit is read from the nested LicenseEnterprise, and the remaining flags and
 * contractId are constants excluded from serialization.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The generated concrete builder is named for Jackson, and TYPE is this subtype's Jackson type
 * name, which keeps it apart from LicenseDailyUsage in polymorphic JSON.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_LicenseDailyUsageInput.Builder.class)
@JsonTypeName(LicenseDailyUsageInput.TYPE)
public abstract class LicenseDailyUsageInput implements DailyLicense{
    /**
     * Each key is shared by an accessor and its builder setter, so the serialized and deserialized
     * names match.
     */
    public static final String FIELD_AUDIENCE = "audience";
    public static final String FIELD_TRIAL = "trial";
    public static final String FIELD_ENTERPRISE = "enterprise";
    static final String TYPE = "daily-usage-input";

    @Override
    @JsonProperty(FIELD_TRIAL)
    public abstract boolean trial();

    @Override
    @JsonProperty(FIELD_AUDIENCE)
    public abstract Licensee audience();

    @Override
    @JsonProperty(FIELD_ENTERPRISE)
    public abstract LicenseEnterprise enterprise();

    /**
     * Entries are written as top-level JSON fields next to the declared ones.
     */
    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    @JsonIgnore
    @Override
    public long trafficLimit() {
        // Read from the enterprise block, which fromClaims fills from the traffic claims.
        return enterprise().trafficLimit();
    }

    @JsonIgnore
    @Override
    public boolean isDrawDownLicense() {
        return false;
    }

    @JsonIgnore
    @Override
    public boolean isDailyLicense() {
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isInputBasedAccounting() {
        // Overridden to true here; LicenseDailyUsage does not override this method.
        return true;
    }

    public static Builder builder() {
        return new AutoValue_LicenseDailyUsageInput.Builder();
    }

    public abstract Builder toBuilder();

    @Override
    public boolean isExpired() {
        // Strict isAfter on instants, so the license is still valid at the exact expiration
        // instant.
        return ZonedDateTime.now(ZoneId.of("UTC")).isAfter(expirationDate());
    }

    @JsonIgnore
    @Nullable
    @Override
    public String contractId() {
        return null;
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty("version")
        public abstract Builder version(int version);

        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("issuer")
        public abstract Builder issuer(String issuer);

        @JsonProperty("subject")
        public abstract Builder subject(String subject);

        @JsonProperty(FIELD_AUDIENCE)
        public abstract Builder audience(Licensee audience);

        @JsonProperty("issue_date")
        public abstract Builder issueDate(ZonedDateTime issueDate);

        @JsonProperty("expiration_date")
        public abstract Builder expirationDate(ZonedDateTime expirationDate);

        @JsonProperty("not_before_date")
        public abstract Builder notBeforeDate(ZonedDateTime notBeforeDate);

        @JsonProperty(FIELD_TRIAL)
        public abstract Builder trial(boolean trial);

        @JsonProperty(FIELD_ENTERPRISE)
        public abstract Builder enterprise(LicenseEnterprise qualifier);

        /**
         * ImmutableMap.Builder throws on a null key or value, and build() fails when a key was
         * added twice.
         */
        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            // JSON blobs from older Graylog versions may contain "expired"; keep it out of the additional claims.
            if ("expired".equals(key)) {
                return this;
            }
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        public Builder addAdditionalClaims(Map<String, Object> additionalClaims) {
            // Copies all keys, without the filter that addAdditionalClaim applies.
            additionalClaimsBuilder().putAll(additionalClaims);
            return this;
        }

        public abstract LicenseDailyUsageInput build();
    }

    /**
     * Converts the iat, exp and nbf epoch-second claims to UTC date-times and builds the
     * enterprise block, including limits and check settings, from the claims.
     */
    public static License fromClaims(DailyUsageLicenseClaims claims) {
        return builder()
                .version(claims.version())
                .id(claims.jti())
                .issuer(claims.iss())
                .subject(claims.sub())
                .audience(claims.recipient())
                .issueDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.iat()), ZoneId.of("UTC")))
                .expirationDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.exp()), ZoneId.of("UTC")))
                .notBeforeDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.nbf()), ZoneId.of("UTC")))
                .trial(claims.trial())
                .enterprise(LicenseEnterprise.fromTrafficClaims(claims.enterprise()))
                .addAdditionalClaims(claims.additionalClaims())
                .build();
    }
}
