/*
 * Maps each MSDeploymentType to its Defender API base URL, its OAuth scope (that host plus
 * ".default") and its sign-in authority. The switch expressions cover the three enum constants
 * exhaustively, so adding a constant breaks compilation until it is mapped.
 */
package org.zennoren.enterprise.integrations.microsoftdefender.external.model;

import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;

public class DefenderEndpoints {

    public static String DEFENDER_ALERTS = "Defender_alerts";

    public static String getResourceUrl(final MSDeploymentType deploymentType) {
        return switch (deploymentType) {
            case GLOBAL -> "https://api.securitycenter.microsoft.com/";
            case US_GOV -> "https://api-gcc.securitycenter.microsoft.us/";
            case US_DOD -> "https://api-gov.securitycenter.microsoft.us/";
        };
    }

    public static String getAuthScope(final MSDeploymentType deploymentType) {
        return switch (deploymentType) {
            case GLOBAL -> "https://api.securitycenter.microsoft.com/.default";
            case US_GOV -> "https://api-gcc.securitycenter.microsoft.us/.default";
            case US_DOD -> "https://api-gov.securitycenter.microsoft.us/.default";
        };
    }

    public static String getAuthorityUrl(final MSDeploymentType deploymentType, final String tenantId) {
        // Removes the exact text "oauth2//v2.0/token" from the type's token URI; a URI without
        // that text is returned unchanged.
        return deploymentType.tokenUri(tenantId).replace("oauth2//v2.0/token", "");
    }
}
