/*
 * Describes a license as the rest of the plugin sees it, whichever claims version it came from.
 * Jackson records the concrete class in a "type" property, so a serialized license is read back as
 * the same implementation. fromClaims turns parsed claims into a license by choosing the
 * implementation from the claims class. V1 and V2 become daily-usage licenses, V3 becomes a
 * drawdown license and V4 becomes a daily-usage-input license.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.ZonedDateTime;

import javax.annotation.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = License.FIELD_TYPE)
@JsonSubTypes({
        @JsonSubTypes.Type(value = LicenseDailyUsage.class, name = "daily-usage"),
        @JsonSubTypes.Type(value = LicenseDailyUsageInput.class , name = "daily-usage-input"),
        @JsonSubTypes.Type(value = LicenseDrawdown.class , name = "drawdown"),
})
public interface License {
    String FIELD_VERSION = "version";
    String FIELD_ID = "id";
    String FIELD_ISSUER = "issuer";
    String FIELD_SUBJECT = "subject";
    String FIELD_ISSUE_DATE = "issue_date";
    String FIELD_EXPIRATION_DATE = "expiration_date";
    String FIELD_NOT_BEFORE_DATE = "not_before_date";
    String FIELD_EXPIRED = "expired";
    String FIELD_CONTRACT_ID = "contract_id";
    String FIELD_TYPE = "type";

    @JsonProperty(FIELD_VERSION)
    int version();

    @JsonProperty(FIELD_ID)
    String id();

    @JsonProperty(FIELD_ISSUER)
    String issuer();

    @JsonProperty(FIELD_SUBJECT)
    String subject();

    @JsonProperty(FIELD_ISSUE_DATE)
    ZonedDateTime issueDate();

    @JsonProperty(FIELD_EXPIRATION_DATE)
    ZonedDateTime expirationDate();

    @JsonProperty(License.FIELD_NOT_BEFORE_DATE)
    ZonedDateTime notBeforeDate();

    // READ_ONLY makes Jackson write the expired flag but ignore it on input, so a deserialized
    // license never takes this value from JSON.
    @JsonProperty(value = License.FIELD_EXPIRED, access = JsonProperty.Access.READ_ONLY)
    boolean isExpired();

    @JsonProperty(License.FIELD_CONTRACT_ID)
    @Nullable
    String contractId();

    long trafficLimit();

    boolean isDrawDownLicense();

    boolean isDailyLicense();

    // Matches on the runtime class. A plain LicenseClaims or any other subclass reaches default
    // and throws IllegalArgumentException naming that class. A null argument throws
    // NullPointerException because no case covers null.
    static License fromClaims(LicenseClaims claims) {
        return switch (claims) {
            case LicenseClaimsV1 claimsV1 -> LicenseDailyUsage.fromClaimsV1(claimsV1);
            case LicenseClaimsV2 claimsV2 -> LicenseDailyUsage.fromClaims(claimsV2);
            case LicenseClaimsV3 claimsV3 -> LicenseDrawdown.fromClaimsV3(claimsV3);
            case LicenseClaimsV4 claimsV4 -> LicenseDailyUsageInput.fromClaims(claimsV4);
            default -> throw new IllegalArgumentException("Unknown claims type: " + claims.getClass().getCanonicalName());
        };
    }

}
