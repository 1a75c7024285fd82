/*
 * Second-version claims with the same keys as version one, exposed through DailyUsageLicenseClaims
 * so callers can read them without knowing the version, and carrying an EnterpriseClaimsV2 block.
 * Keys are written as literals, so renaming one means changing both the accessor and the matching
 * builder setter.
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

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV2;

@JsonAutoDetect
@JsonDeserialize(builder = LicenseClaimsV2.Builder.class)
@AutoValue
public abstract class LicenseClaimsV2 extends LicenseClaims implements DailyUsageLicenseClaims {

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
     * A one-element audience set is written as a plain string. The builder's
     * ACCEPT_SINGLE_VALUE_AS_ARRAY reads either a string or an array, so "a" and ["a"] both give
     * {a}.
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
     * The slash is part of the key; a plain "recipient" key would be caught by the any-setter
     * instead.
     */
    @Override
    @JsonProperty("/recipient")
    public abstract Licensee recipient();

    @Override
    @JsonProperty("enterprise")
    public abstract EnterpriseClaimsV2 enterprise();

    @Override
    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    /**
     * Constant 2, matching the "2" subtype id on LicenseClaims; the builder has no setter for it.
     */
    @Override
    @JsonProperty("version")
    public int version() {
        return 2;
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Jackson calls this to obtain the builder it fills from JSON.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseClaimsV2.Builder();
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
         * Single-audience shortcut; a null argument makes Set.of throw NullPointerException.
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
        public abstract Builder enterprise(EnterpriseClaimsV2 enterprise);

        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        /**
         * Throws IllegalStateException when any property, primitive or not, is missing.
         */
        public abstract LicenseClaimsV2 build();
    }
}
