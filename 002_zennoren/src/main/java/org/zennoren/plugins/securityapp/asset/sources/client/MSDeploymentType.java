package org.zennoren.plugins.securityapp.asset.sources.client;

/**
 * The Microsoft cloud a tenant lives in: the commercial cloud, GCC High (US government) or DoD. It
 * decides the sign-in host of the tenant's token endpoint.
 */
public enum MSDeploymentType {
    GLOBAL("https://login.microsoftonline.com/"),
    US_GOV("https://login.microsoftonline.us/"),
    US_DOD("https://login.microsoftonline.us/");

    private final String loginUri;

    MSDeploymentType(String loginUri) {
        this.loginUri = loginUri;
    }

    /** The tenant's OAuth 2.0 v2 token endpoint. */
    public String tokenUri(String tenantId) {
        return loginUri + tenantId + "/oauth2//v2.0/token";
    }
}
