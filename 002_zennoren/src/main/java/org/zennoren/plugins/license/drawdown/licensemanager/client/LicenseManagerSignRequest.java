/*
 * Sign request body sending the csr string under JSON key "csr".
 */
package org.zennoren.plugins.license.drawdown.licensemanager.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public record LicenseManagerSignRequest(
        @JsonProperty("csr")
        String csr
) {
}
