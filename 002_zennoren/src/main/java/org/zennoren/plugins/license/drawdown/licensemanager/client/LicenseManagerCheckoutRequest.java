/*
 * Checkout request body listing the entitlements to draw down, serialized under the JSON key
 * "entitlements".
 */
package org.zennoren.plugins.license.drawdown.licensemanager.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.license.api.claims.Entitlement;

public record LicenseManagerCheckoutRequest(
        @JsonProperty("entitlements")
        List<Entitlement> entitlements
) {
}
