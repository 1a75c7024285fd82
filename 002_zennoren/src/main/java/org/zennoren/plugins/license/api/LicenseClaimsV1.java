/*
 * Immutable first-version license claims: Jackson reads them through the nested builder and writes
 * them straight from the accessors. Standard token claims sit beside a trial flag, a recipient and
 * an enterprise block. Any key not mapped to a property is kept in additionalClaims, so it
 * survives a read and write cycle.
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

import org.zennoren.plugins.license.api.claims.EnterpriseClaimsV1;

@JsonAutoDetect
@JsonDeserialize(builder = LicenseClaimsV1.Builder.class)
@AutoValue
public abstract class LicenseClaimsV1 extends LicenseClaims {

    private static final String FIELD_JTI = "jti";
    private static final String FIELD_ISS = "iss";
    private static final String FIELD_SUB = "sub";
    private static final String FIELD_AUD = "aud";
    private static final String FIELD_IAT = "iat";
    private static final String FIELD_EXP = "exp";
    private static final String FIELD_NBF = "nbf";
    private static final String FIELD_TRIAL = "trial";
    /**
     * The key includes the leading slash, so the JSON must carry "/recipient" exactly; a plain
     * "recipient" key would land in additionalClaims instead.
     */
    private static final String FIELD_RECIPIENT = "/recipient";
    private static final String FIELD_ENTERPRISE = "enterprise";

    @JsonProperty(FIELD_JTI)
    public abstract String jti();

    @JsonProperty(FIELD_ISS)
    public abstract String iss();

    @JsonProperty(FIELD_SUB)
    public abstract String sub();

    /**
     * Paired with ACCEPT_SINGLE_VALUE_AS_ARRAY on the builder: input "aud": "x" reads as the set
     * {x}, and that one-element set is written back as the bare string "x", so both forms
     * round-trip.
     */
    @JsonProperty(FIELD_AUD)
    @JsonFormat(
            with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
    public abstract Set<String> aud();

    @JsonProperty(FIELD_IAT)
    public abstract long iat();

    @JsonProperty(FIELD_EXP)
    public abstract long exp();

    @JsonProperty(FIELD_NBF)
    public abstract long nbf();

    @JsonProperty(FIELD_TRIAL)
    public abstract boolean trial();

    @JsonProperty(FIELD_RECIPIENT)
    public abstract Licensee recipient();

    @JsonProperty(FIELD_ENTERPRISE)
    public abstract EnterpriseClaimsV1 enterprise();

    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    /**
     * Fixed at 1 to match the subtype name registered on LicenseClaims; it is not stored, and the
     * builder has no setter for it.
     */
    @JsonProperty(FIELD_VERSION)
    public int version() {
        return 1;
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Gives Jackson a way to instantiate the abstract builder before it calls the annotated
         * setters and build().
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseClaimsV1.Builder();
        }

        @JsonProperty(FIELD_JTI)
        public abstract Builder jti(String jti);

        @JsonProperty(FIELD_ISS)
        public abstract Builder iss(String issuer);

        @JsonProperty(FIELD_SUB)
        public abstract Builder sub(String subject);

        @JsonProperty(FIELD_AUD)
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public abstract Builder aud(Set<String> audience);

        /**
         * Convenience for a single audience; Set.of throws NullPointerException for a null value.
         */
        public Builder aud(String audience) {
            return aud(Set.of(audience));
        }

        @JsonProperty(FIELD_IAT)
        public abstract Builder iat(long issuedAt);

        @JsonProperty(FIELD_EXP)
        public abstract Builder exp(long expiration);

        @JsonProperty(FIELD_NBF)
        public abstract Builder nbf(long notBefore);

        @JsonProperty(FIELD_TRIAL)
        public abstract Builder trial(boolean trial);

        @JsonProperty(FIELD_RECIPIENT)
        public abstract Builder recipient(Licensee recipient);

        @JsonProperty(FIELD_ENTERPRISE)
        public abstract Builder enterprise(EnterpriseClaimsV1 enterprise);

        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        /**
         * AutoValue throws IllegalStateException if any property was never set, including the
         * primitive ones.
         */
        public abstract LicenseClaimsV1 build();
    }
}
