/*
 * Builds the Graph URLs and token scope for a deployment type by joining a cloud-specific base URI
 * with a version segment and a resource path. Every method goes through resourceUri, so an
 * unhandled deployment type fails there before any request is built.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import org.zennoren.plugins.securityapp.asset.sources.client.MSDeploymentType;

public class MSGraphEndpoints {

    public static final String GLOBAL_GRAPH_RESOURCE_URI = "https://graph.microsoft.com";
    public static final String US_GOV_GRAPH_RESOURCE_URI = "https://graph.microsoft.us";
    public static final String US_DOD_GRAPH_RESOURCE_URI = "https://dod-graph.microsoft.us";

    private static final String GRAPH_RESOURCE_VERSION = "/v1.0";
    private static final String GRAPH_USERS_URI = "/users";
    private static final String GRAPH_DEVICES_URI = "/devices";
    private static final String GRAPH_MANAGED_DEVICES_URI = "/deviceManagement/managedDevices";

    /**
     * Appends /.default to the base URI, the client-credentials scope form that asks for all
     * permissions already granted to the application.
     */
    public static String tokenScope(MSDeploymentType deploymentType) {
        return resourceUri(deploymentType) + "/.default";
    }

    public static String usersEndpoint(MSDeploymentType deploymentType) {
        return resourceUri(deploymentType) + GRAPH_RESOURCE_VERSION + GRAPH_USERS_URI;
    }

    public static String devicesEndpoint(MSDeploymentType deploymentType) {
        return resourceUri(deploymentType) + GRAPH_RESOURCE_VERSION + GRAPH_DEVICES_URI;
    }

    /**
     * Unlike the list endpoints, the version segment is beta or v1.0 depending on the flag, the id
     * is inserted as given, and a $select query from MSGraphManagedDevice limits the reply to the
     * fields that record maps.
     */
    public static String managedDeviceEndpoint(MSDeploymentType deploymentType, String managedDeviceId, boolean useBetaEndpoint) {
        return resourceUri(deploymentType) + (useBetaEndpoint ? "/beta" : GRAPH_RESOURCE_VERSION) + GRAPH_MANAGED_DEVICES_URI + "/" + managedDeviceId +
                "/?" + MSGraphManagedDevice.DEVICE_SPECIFIC_FIELD_SELECTION;
    }

    public static String managedDevicesEndpoint(MSDeploymentType deploymentType) {
        return resourceUri(deploymentType) + GRAPH_RESOURCE_VERSION + GRAPH_MANAGED_DEVICES_URI;
    }

    private static String resourceUri(MSDeploymentType deploymentType) {
        return switch (deploymentType) {
            case GLOBAL -> GLOBAL_GRAPH_RESOURCE_URI;
            case US_GOV -> US_GOV_GRAPH_RESOURCE_URI;
            case US_DOD -> US_DOD_GRAPH_RESOURCE_URI;
            // A null deployment type throws NullPointerException from the switch itself and never
            // reaches this branch.
            default -> {
                throw new IllegalArgumentException("Unknown deployment type: " + deploymentType);
            }
        };
    }
}
