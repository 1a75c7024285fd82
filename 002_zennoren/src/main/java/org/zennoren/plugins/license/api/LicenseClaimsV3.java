/*
 * Third-version claims keep the token identity, audience and time claims but replace subject,
 * trial, recipient and enterprise with a list of entitlements. Like the other versions, they are
 * immutable and built by Jackson through the nested builder. Unknown keys are kept in
 * additionalClaims.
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

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.license.api.claims.Entitlement;

@JsonAutoDetect
@JsonDeserialize(builder = LicenseClaimsV3.Builder.class)
@AutoValue
public abstract class LicenseClaimsV3 extends LicenseClaims {

    private static final String FIELD_JTI = "jti";
    private static final String FIELD_ISS = "iss";
    private static final String FIELD_AUD = "aud";
    private static final String FIELD_IAT = "iat";
    private static final String FIELD_EXP = "exp";
    private static final String FIELD_NBF = "nbf";

    /**
     * Public, unlike the other key names here, so code outside the class can address the
     * entitlements key.
     */
    public static final String FIELD_ENTITLEMENTS = "entitlements";

    @JsonProperty(FIELD_JTI)
    public abstract String jti();

    @JsonProperty(FIELD_ISS)
    public abstract String iss();

    /**
     * Written as a bare string when it holds one entry; the builder accepts either a string or an
     * array on input.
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

    /**
     * Required like every other property, so build() fails if no entitlements were given; an empty
     * list is accepted.
     */
    @JsonProperty(FIELD_ENTITLEMENTS)
    public abstract List<Entitlement> entitlements();

    @JsonAnyGetter
    public abstract ImmutableMap<String, Object> additionalClaims();

    /**
     * Always 3, which is the subtype id LicenseClaims uses to route a payload here.
     */
    @JsonProperty(FIELD_VERSION)
    public int version() {
        return 3;
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Lets Jackson create the abstract builder's generated subclass before applying setters.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LicenseClaimsV3.Builder();
        }

        @JsonProperty(FIELD_JTI)
        public abstract Builder jti(String jti);

        @JsonProperty(FIELD_ISS)
        public abstract Builder iss(String issuer);

        @JsonProperty(FIELD_AUD)
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public abstract Builder aud(Set<String> audience);

        /**
         * Wraps one audience in an immutable set; Set.of rejects null.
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

        @JsonProperty(FIELD_ENTITLEMENTS)
        public abstract Builder entitlements(List<Entitlement> entitlements);

        abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

        @JsonAnySetter
        public Builder addAdditionalClaim(String key, Object value) {
            additionalClaimsBuilder().put(key, value);
            return this;
        }

        public abstract LicenseClaimsV3 build();
    }
}
