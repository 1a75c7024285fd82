/*
 * Fourth-version claims have the same shape as version two, apart from the EnterpriseClaimsV4
 * block and the version number, and are also exposed through DailyUsageLicenseClaims. Jackson
 * builds them through the nested builder. Unknown keys are kept in additionalClaims and written
 * back as top-level properties.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV4;

/**
 * AutoValue generates the immutable implementation; Jackson never instantiates this class directly
 * but fills Builder and then calls build().
 */
@JsonAutoDetect
@JsonDeserialize(builder = LicenseClaimsV4.Builder.class)
@AutoValue
public abstract class LicenseClaimsV4 extends LicenseClaims implements DailyUsageLicenseClaims {

    @Override
    @JsonProperty("jti")
    public abstract String jti();

    @Override
    @JsonProperty("iss")
    public abstract String iss();

    @Override
    @JsonProperty("sub")
    public abstract String sub();

    /**
     * One audience is written as "a" rather than ["a"]; the builder's ACCEPT_SINGLE_VALUE_AS_ARRAY
     * reads both back as {a}, so the round trip holds.
     */
    @Override
    @JsonProperty("aud")
    @JsonFormat(
            with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
    public abstract Set<String> aud();

    @Override
    @JsonProperty("iat")
    public abstract long iat();

    @Override
    @JsonProperty("exp")
    public abstract long exp();

    @Override
    @JsonProperty("nbf")
    public abstract long nbf();

    @Override
    @JsonProperty("trial")
    public abstract boolean trial();

    /**
     * The key contains the leading slash, so a "recipient" key without it goes to
     * additionalClaims.
     */
    @Override
    @JsonProperty("/recipient")
    public abstract Licensee recipient();

    @Override
    @JsonProperty("enterprise")
    public abstract EnterpriseClaimsV4 enterprise();

    /**
     * The any-getter spreads these entries into the top level of the written object, next to the
     * named claims.
     */
    @Override
    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    /**
     * Fixed at 4, the id that routes a payload to this class.
     */
    @Override
    @JsonProperty("version")
    public int version() {
        return 4;
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseClaimsV4.Builder();
        }

        @JsonProperty("jti")
        public abstract Builder jti(String jti);

        @JsonProperty("iss")
        public abstract Builder iss(String issuer);

        @JsonProperty("sub")
        public abstract Builder sub(String subject);

        @JsonProperty("aud")
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public abstract Builder aud(Set<String> audience);

        /**
         * Single-audience shortcut; Set.of throws NullPointerException on null.
         */
        public Builder aud(String audience) {
            return aud(Set.of(audience));
        }

        @JsonProperty("iat")
        public abstract Builder iat(long issuedAt);

        @JsonProperty("exp")
        public abstract Builder exp(long expiration);

        @JsonProperty("nbf")
        public abstract Builder nbf(long notBefore);

        @JsonProperty("trial")
        public abstract Builder trial(boolean trial);

        @JsonProperty("/recipient")
        public abstract Builder recipient(Licensee recipient);

        @JsonProperty("enterprise")
        public abstract Builder enterprise(EnterpriseClaimsV4 enterprise);

        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        /**
         * Throws IllegalStateException when any property was left unset.
         */
        public abstract LicenseClaimsV4 build();
    }
}
