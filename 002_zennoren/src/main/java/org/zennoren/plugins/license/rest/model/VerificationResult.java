/*
 * Outcome of checking a license: an optional LicenseToken and an optional error message, both read
 * and written by Jackson. createExpirationResult fills both fields, pairing the token with a
 * message that states its expiry time.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.token.LicenseToken;

@AutoValue
public abstract class VerificationResult {
    @JsonProperty("license")
    @Nullable
    public abstract LicenseToken license();

    @JsonProperty("error_message")
    @Nullable
    public abstract String errorMessage();

    @JsonIgnore
    public static VerificationResult createExpirationResult(ZonedDateTime expirationDate,
                                                            LicenseToken licenseToken) {
        // ISO_OFFSET_DATE_TIME prints the local date-time with its offset, such as +01:00, and
        // drops any region zone ID held in expirationDate.
        return create(licenseToken, "License expired at " + expirationDate.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    /**
     * Either JSON property may be absent, in which case the matching field stays null.
     */
    @JsonCreator
    public static VerificationResult create(@JsonProperty("license") @Nullable LicenseToken licenseToken,
                                            @JsonProperty("error_message") @Nullable String errorMessage) {
        return new AutoValue_VerificationResult(licenseToken, errorMessage);
    }
}
