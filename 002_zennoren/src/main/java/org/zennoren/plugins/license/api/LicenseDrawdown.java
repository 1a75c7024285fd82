/*
 * Holds an immutable draw-down license whose limits come from a list of named entitlements instead
 * of an enterprise block. It is built from V3 claims or from JSON through the generated AutoValue
 * builder. The traffic limit is derived by summing every "traffic" entitlement after converting
 * its value to bytes by unit, and featureEntitlements returns the rest. An "expired" flag is
 * computed and written on output, and it is dropped on input so it never ends up among the
 * additional claims.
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zennoren.plugins.license.api.claims.Entitlement;

/**
 * The generated concrete builder is what Jackson instantiates, and TYPE is this subtype's Jackson
 * type name.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_LicenseDrawdown.Builder.class)
@JsonTypeName(LicenseDrawdown.TYPE)
public abstract class LicenseDrawdown implements License {
    /**
     * Used twice: to write the computed isExpired value and to recognise that key when it comes
     * back in.
     */
    public static final String FIELD_EXPIRED = "expired";
    public static final String FIELD_AIR_GAPPED = "air_gapped";
    public static final String FIELD_ENTITLEMENTS = "entitlements";
    static final String TYPE = "drawdown";

    @JsonProperty(FIELD_AIR_GAPPED)
    public abstract boolean airGapped();

    /**
     * Mixes the traffic entitlements with feature entitlements; the two are told apart only by the
     * name "traffic".
     */
    @JsonProperty(FIELD_ENTITLEMENTS)
    public abstract ImmutableList<Entitlement> entitlements();

    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    @JsonIgnore
    public List<Entitlement> featureEntitlements() {
        // Keeps every entitlement whose name is not exactly "traffic". The match is
        // case-sensitive, so "Traffic" counts as a feature here.
        return entitlements().stream().filter(e -> !e.name().equals("traffic")).toList();
    }

    @JsonIgnore
    @Override
    public long trafficLimit() {
        // Derived on each call and not stored, so JSON carries only the entitlements it comes
        // from.
        return sumTraffic(entitlements());
    }

    public static long sumTraffic(List<Entitlement> entitlements) {
        // Each traffic value must parse as a whole number, or parseLong throws
        // NumberFormatException. For example, "5" with unit "GiB" gives 5 * 1_073_741_824 =
        // 5_368_709_120 bytes. A list with no traffic entry sums to 0.
        return entitlements.stream()
                .filter(e -> e.name().equals("traffic"))
                .mapToLong(e -> Long.parseLong(e.value()) * unitFactor(e.unit()))
                .sum();
    }

    private static long unitFactor(String unit) {
        // Valid units are: byte(s), kb, mb, gb, tb, pb, eb, kib, mib, gib, tib, pib, eib
        return switch (unit.toLowerCase(Locale.ROOT)) {
            case "byte", "bytes" -> 1;
            case "kb" -> 1_000;
            case "mb" -> 1_000_000;
            case "gb" -> 1_000_000_000;
            case "tb" -> 1_000_000_000_000L;
            case "pb" -> 1_000_000_000_000_000L;
            case "eb" -> 1_000_000_000_000_000_000L;
            case "kib" -> 1_024;
            case "mib" -> 1_048_576;
            case "gib" -> 1_073_741_824;
            case "tib" -> 1_099_511_627_776L;
            case "pib" -> 1_125_899_906_842_624L;
            case "eib" -> 1_152_921_504_606_846_976L;
            default -> throw new IllegalArgumentException("Unknown unit: " + unit);
        };
    }

    @JsonIgnore
    @Override
    public boolean isDrawDownLicense() {
        return true;
    }

    @JsonIgnore
    @Override
    public boolean isDailyLicense() {
        return false;
    }

    /**
     * Treats the license as not air-gapped.
     */
    public static License fromClaimsV3(LicenseClaimsV3 claims) {
        return fromClaimsV3(claims, false);
    }

    /**
     * The subject is fixed rather than read from the claims, and no contract id is set. Timestamps
     * are epoch seconds converted to UTC.
     */
    public static License fromClaimsV3(LicenseClaimsV3 claims, boolean airGapped) {
        return builder()
                .version(claims.version())
                .id(claims.jti())
                .issuer(claims.iss())
                .subject("")
                .issueDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.iat()), ZoneId.of("UTC")))
                .expirationDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.exp()), ZoneId.of("UTC")))
                .notBeforeDate(ZonedDateTime.ofInstant(Instant.ofEpochSecond(claims.nbf()), ZoneId.of("UTC")))
                .airGapped(airGapped)
                .entitlements(claims.entitlements())
                .addAdditionalClaims(claims.additionalClaims())
                .build();
    }

    public static Builder builder() {
        return new AutoValue_LicenseDrawdown.Builder();
    }

    public abstract Builder toBuilder();

    @Override
    @JsonProperty(value = FIELD_EXPIRED, access = JsonProperty.Access.READ_ONLY)
    public boolean isExpired() {
        return ZonedDateTime.now(ZoneId.of("UTC")).isAfter(expirationDate());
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

        @JsonProperty("issue_date")
        public abstract Builder issueDate(ZonedDateTime issueDate);

        @JsonProperty("expiration_date")
        public abstract Builder expirationDate(ZonedDateTime expirationDate);

        @JsonProperty("not_before_date")
        public abstract Builder notBeforeDate(ZonedDateTime notBeforeDate);

        @JsonProperty(FIELD_AIR_GAPPED)
        public abstract Builder airGapped(boolean airGapped);

        @JsonProperty(FIELD_ENTITLEMENTS)
        public abstract Builder entitlements(List<Entitlement> entitlements);

        @JsonProperty("contract_id")
        public abstract Builder contractId(String contractId);

        /**
         * ImmutableMap.Builder rejects a null key or value, and build() fails if a key was added
         * twice.
         */
        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            // We are re-adding "expired" during serialization using @JsonProperty(access = JsonProperty.Access.READ_ONLY).
            // We cannot exclude "expired" with @JsonInclude(JsonInclude.Include.NON_NULL/NON_EMPTY) because
            // JSON blobs from older Graylog versions may have the field set as a non-null value and it makes sense to
            // exclude it from the ImmutableMap.
            if (FIELD_EXPIRED.equals(key)) {
                return this;
            }
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        public Builder addAdditionalClaims(Map<String, Object> additionalClaims) {
            // No "expired" filtering happens on this path; every entry is copied as given.
            additionalClaimsBuilder().putAll(additionalClaims);
            return this;
        }

        public abstract LicenseDrawdown build();
    }
}
