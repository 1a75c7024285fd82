/*
 * Builds clients for a Symantec EDR appliance and checks credentials through them. getClient
 * derives two management APIs from one URL: its root, and the events base beneath it.
 * checkCredentials logs in once with such a client and reports any failure as a bad request.
 */
package org.zennoren.enterprise.integrations.symantecedr.external;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.io.IOException;

import org.zennoren.enterprise.integrations.services.HTTPClientBuilder;
import org.zennoren.enterprise.integrations.symantecedr.external.model.SymantecEDRProperty;

/** Builds clients for a Symantec EDR appliance at the configured management URL. */
public class SymantecEDRClientFactory {
    private final HTTPClientBuilder clientBuilder;

    @Inject
    public SymantecEDRClientFactory(HTTPClientBuilder clientBuilder) {
        this.clientBuilder = clientBuilder;
    }

    public SymantecEDRClient getClient(String managementUrl, String clientId, String clientSecret, boolean disableTLSCheck) {
        // Adding a missing slash keeps the events base a child path, so it becomes the URL
        // followed by atpapi/v2/ rather than being glued onto the last segment.
        final String base = managementUrl.endsWith("/") ? managementUrl : managementUrl + "/";
        return new SymantecEDRClient(clientBuilder.getManagementApi(base, disableTLSCheck),
                clientBuilder.getManagementApi(base + SymantecEDRProperty.EVENTS_BASE, disableTLSCheck), clientId, clientSecret);
    }

    public String checkCredentials(String managementUrl, String clientId, String clientSecret, boolean disableTLSCheck) {
        try {
            getClient(managementUrl, clientId, clientSecret, disableTLSCheck).login();
        } catch (IOException | RuntimeException e) {
            // The IOException of a refused login and runtime failures both end here as a 400
            // carrying their message, including the NullPointerException that a null URL raises in
            // getClient.
            throw new BadRequestException(e.getMessage());
        }
        return SymantecEDRProperty.VALID_RESULT;
    }
}
