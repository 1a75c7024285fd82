/*
 * Result types of a checkout call: a success carrying license tokens, allowed and remaining
 * entitlements and a validity window, or a list of failed entitlements; callers tell the two apart
 * by their type.
 */
package org.zennoren.plugins.license.drawdown.licensemanager.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.OffsetDateTime;
import java.util.List;

import org.zennoren.plugins.license.api.claims.Entitlement;

public interface LicenseManagerCheckoutResponse {

    record SuccessfulCheckoutResponse(
            @JsonProperty("licenses")
            List<LicenseToken> licenses,
            @JsonProperty("entitlements_allowed")
            List<Entitlement> entitlementsAllowed,
            @JsonProperty("entitlements_remaining")
            List<Entitlement> entitlementsRemaining,
            @JsonProperty("issued_at")
            OffsetDateTime issuedAt,
            @JsonProperty("valid_until")
            OffsetDateTime validUntil
    ) implements LicenseManagerCheckoutResponse{
    }

    /**
     * Wraps one license token as its jwt string.
     */
    record LicenseToken(
            String jwt
    ) {
    }

    /**
     * Built from a 403 reply; its component reads the "failed_entitlements" key.
     */
    record FailedEntitlementsCheckoutResponse(
            @JsonProperty("failed_entitlements")
            List<Entitlement> entitlementsAllowed
    ) implements LicenseManagerCheckoutResponse {
    }
}
