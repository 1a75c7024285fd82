/*
 * Holds the claims of an activation JWT as an immutable value with a builder, mapped to and from
 * JSON by Jackson. Jackson reads a token payload through the builder named in @JsonDeserialize:
 * each known key goes to its annotated setter, any other key goes to addAdditionalClaim, and
 * build() then makes the instance. Writing uses the annotated accessors, and the entries of
 * additionalClaims() are written back as top-level keys beside the named ones, so unknown claims
 * survive a read-then-write round trip.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Set;

import org.zennoren.plugins.license.api.claims.Entitlement;

/**
 * Claims which are transferred using JWT tokens. This format is used for the activation tokens.
 */

@AutoValue
@JsonDeserialize(builder = AutoValue_ActivationTokenClaims.Builder.class)
@JsonAutoDetect
public abstract class ActivationTokenClaims
{
	private static final String FIELD_ISS = "iss";
	private static final String FIELD_AUD = "aud";
	private static final String FIELD_IAT = "iat";
	private static final String FIELD_EXP = "exp";
	private static final String FIELD_NBF = "nbf";
	public static final String FIELD_ENTITLEMENTS = "entitlements";

	@JsonProperty(FIELD_ISS)
	public abstract String iss();

	/**
	 * A one-element audience set is written as a bare string, as in "aud":"x"; a larger set is
	 * written as a JSON array.
	 */
	@JsonProperty(FIELD_AUD)
	@JsonFormat(with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
	public abstract Set<String> aud();

	@JsonProperty(FIELD_IAT)
	public abstract long iat();

	@JsonProperty(FIELD_EXP)
	public abstract long exp();

	@JsonProperty(FIELD_NBF)
	public abstract long nbf();

	@JsonProperty(FIELD_ENTITLEMENTS)
	public abstract List<Entitlement> entitlements();

	@JsonAnyGetter
	public abstract ImmutableMap<String, Object> additionalClaims();

	public static Builder builder()
	{
		return new AutoValue_ActivationTokenClaims.Builder();
	}

	public abstract Builder toBuilder();

	@AutoValue.Builder
	public static abstract class Builder
	{

		@JsonProperty(FIELD_ISS)
		public abstract Builder iss(String iss);

		/**
		 * Matches the getter's format on reading: both "aud":"x" and "aud":["x"] yield a
		 * one-element set.
		 */
		@JsonProperty(FIELD_AUD)
		@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
		public abstract Builder aud(final Set<String> aud);

		/**
		 * Shortcut for a single audience; Set.of throws NullPointerException for a null argument.
		 */
		public Builder aud(final String aud)
		{
			return aud(Set.of(aud));
		}

		@JsonProperty(FIELD_IAT)
		public abstract Builder iat(final long issuedAt);

		@JsonProperty(FIELD_EXP)
		public abstract Builder exp(final long expiration);

		@JsonProperty(FIELD_NBF)
		public abstract Builder nbf(final long notBefore);

		@JsonProperty(FIELD_ENTITLEMENTS)
		public abstract Builder entitlements(final List<Entitlement> entitlements);

		// AutoValue-generated builder method
		abstract ImmutableMap.Builder<String, Object> additionalClaimsBuilder();

		/**
		 * Receives every JSON key that is not bound to a named property. A repeated key is
		 * accepted here, but build() then fails because the map builder rejects duplicate keys.
		 */
		@JsonAnySetter
		public Builder addAdditionalClaim(final String key, final Object value)
		{
			additionalClaimsBuilder().put(key, value);
			return this;
		}

		public abstract ActivationTokenClaims build();

	}

}
