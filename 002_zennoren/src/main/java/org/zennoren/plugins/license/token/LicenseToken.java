/*
 * Public contract of a license token: seven required properties read through abstract accessors,
 * with their JSON names defined once as FIELD_ constants. Instances come from builder(), and
 * isExpired checks the token against the current UTC clock.
 */
package org.zennoren.plugins.license.token;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotNull;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.zennoren.plugins.license.api.Licensee;

@AutoValue
public abstract class LicenseToken {

    /**
     * These keys are shared by the accessors here, the overrides in the concrete class, and the
     * Builder setters, so reading and writing JSON use the same names.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_ISSUER = "issuer";

    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_AUDIENCE = "audience";
    public static final String FIELD_ISSUE_DATE = "issue_date";
    public static final String FIELD_EXPIRATION_DATE = "expiration_date";
    public static final String FIELD_NOT_BEFORE_DATE = "not_before_date";

    @NotNull
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @NotNull
    @JsonProperty(FIELD_ISSUER)
    public abstract String issuer();

    @NotNull
    @JsonProperty(FIELD_SUBJECT)
    public abstract String subject();

    @NotNull
    @JsonProperty(FIELD_AUDIENCE)
    public abstract Licensee audience();

    @NotNull
    @JsonProperty(FIELD_ISSUE_DATE)
    public abstract ZonedDateTime issueDate();

    @NotNull
    @JsonProperty(FIELD_EXPIRATION_DATE)
    public abstract ZonedDateTime expirationDate();

    @NotNull
    @JsonProperty(FIELD_NOT_BEFORE_DATE)
    public abstract ZonedDateTime notBeforeDate();

    /**
     * Returns a fresh, empty builder on each call; build throws IllegalStateException until all
     * seven setters have been called.
     */
    public static Builder builder() {
        return new AutoValue_LicenseToken.Builder();
    }

    /**
     * JsonIgnore keeps this computed flag out of serialized JSON.
     */
    @JsonIgnore
    public boolean isExpired() {
        // Returns true only strictly after expirationDate, so at the exact expiry instant the
        // token is still unexpired. isAfter compares instants, so using UTC for now does not skew
        // the result against an expiration stored in another zone.
        return ZonedDateTime.now(ZoneId.of("UTC")).isAfter(this.expirationDate());
    }

    /**
     * Each setter carries the same JSON name as its matching accessor.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_ISSUER)
        public abstract Builder issuer(String issuer);

        @JsonProperty(FIELD_SUBJECT)
        public abstract Builder subject(String subject);

        @JsonProperty(FIELD_AUDIENCE)
        public abstract Builder audience(Licensee audience);

        @JsonProperty(FIELD_ISSUE_DATE)
        public abstract Builder issueDate(ZonedDateTime issueDate);

        @JsonProperty(FIELD_EXPIRATION_DATE)
        public abstract Builder expirationDate(ZonedDateTime expirationDate);

        @JsonProperty(FIELD_NOT_BEFORE_DATE)
        public abstract Builder notBeforeDate(ZonedDateTime notBeforeDate);

        public abstract LicenseToken build();
    }
}
