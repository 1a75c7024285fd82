/*
 * Holds an immutable daily-usage license and builds it either from version-1 claims or from
 * daily-usage claims, turning epoch-second timestamps into UTC date-times and filling a nested
 * LicenseEnterprise block. Jackson writes an instance through the annotated accessors and flattens
 * additionalClaims into the same JSON object. It reads one back through the generated AutoValue
 * builder: known keys go to the annotated setters and every other key goes to addAdditionalClaim.
 * The traffic limit is read from the enterprise block, while the draw-down and daily flags are
 * constants and contractId is always null, all kept out of the JSON.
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

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * The deserializer names the generated concrete builder so Jackson can create it directly, and
 * TYPE is registered as this subtype's Jackson type name.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_LicenseDailyUsage.Builder.class)
@JsonTypeName(LicenseDailyUsage.TYPE)
public abstract class LicenseDailyUsage implements DailyLicense {
    /**
     * The accessors and the builder setters share these keys, so a field is written and read back
     * under the same name.
     */
    public static final String FIELD_AUDIENCE = "audience";
    public static final String FIELD_TRIAL = "trial";
    public static final String FIELD_ENTERPRISE = "enterprise";
    static final String TYPE = "daily-usage";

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
     * Each entry is written as a top-level JSON field beside the declared ones, not as a nested
     * object.
     */
    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    @JsonIgnore
    @Override
    public long trafficLimit() {
        // Read from the enterprise block, so a license built by fromClaimsV1 reports 0 here.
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

    /**
     * V1 claims supply only cluster ids and node count for the enterprise block. Remote checks are
     * switched off, every traffic setting is zero, and the expiration warning window is fixed at
     * 30 days.
     */
    public static License fromClaimsV1(LicenseClaimsV1 claims) {
        final var enterpriseBuilder = LicenseEnterprise.builder()
                .clusterIds(claims.enterprise().clusterIds())
                .numberOfNodes(claims.enterprise().numberOfNodes())
                .requireRemoteCheck(false)
                .allowedRemoteCheckFailures(0)
                .trafficLimit(0)
                .trafficCheckRange(Duration.ofDays(0))
                .allowedTrafficViolations(0)
                .expirationWarningRange(Duration.ofDays(30));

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
                .enterprise(enterpriseBuilder.build())
                .addAdditionalClaims(claims.additionalClaims())
                .build();
    }

    /**
     * Same mapping as fromClaimsV1, except that the whole enterprise block, traffic limit
     * included, is copied from the claims by LicenseEnterprise.fromTrafficClaims.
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


    public static Builder builder() {
        return new AutoValue_LicenseDailyUsage.Builder();
    }

    public abstract LicenseDailyUsage.Builder toBuilder();

    @Override
    public boolean isExpired() {
        // Uses a strict isAfter, so at the exact expiration instant the license is not yet
        // expired; isAfter compares instants, so the zone does not change the result.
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
         * Backs additionalClaims. ImmutableMap.Builder rejects a null key or value, and build()
         * fails if the same key arrives twice through either add method.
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
            // Unlike addAdditionalClaim, this copies every key, with none filtered out.
            additionalClaimsBuilder().putAll(additionalClaims);
            return this;
        }

        public abstract LicenseDailyUsage build();
    }

}
