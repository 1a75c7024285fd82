/*
 * Looks up the auth token of the security license by finding the installed license whose subject
 * is "/license/security" and asking the license service for that license's token.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotAuthorizedException;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;

public class SecurityLicenseAuthTokenProvider {
    private final LicenseManager licenseManager;
    private final LicenseService licenseService;

    @Inject
    public SecurityLicenseAuthTokenProvider(LicenseManager licenseManager, LicenseService licenseService) {
        this.licenseManager = licenseManager;
        this.licenseService = licenseService;
    }

    public String getAuthToken() {
        // With no matching license, or no token for it, the caller gets NotAuthorizedException; if
        // several licenses match, findAny may pick any one.
        return licenseManager.getLicenses().stream()
                .filter(l -> l.subject().equals("/license/security"))
                .findAny()
                .flatMap(l -> licenseService.getToken(l.id()))
                .orElseThrow(() -> new NotAuthorizedException("License needed."));
    }

}
