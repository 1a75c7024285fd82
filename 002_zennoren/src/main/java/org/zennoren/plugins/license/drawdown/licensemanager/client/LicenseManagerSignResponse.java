/*
 * Sign reply; Jackson fills certificate from the JSON field of that name.
 */
package org.zennoren.plugins.license.drawdown.licensemanager.client;

public record LicenseManagerSignResponse(
        String certificate
) {
}
