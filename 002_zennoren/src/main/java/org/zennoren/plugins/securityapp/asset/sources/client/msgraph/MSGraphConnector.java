/*
 * Fetches users, devices and managed devices from Microsoft Graph for the deployment type in the
 * given config, taking each endpoint and token scope from MSGraphEndpoints and passing them to the
 * inherited buildRequest, fetchAllPages and fetchResponse. Paged results are flattened across
 * every page into one list. Managed devices take two steps: the list endpoint is read first, then
 * each device is fetched again by id so that the result carries the fields selected by the
 * per-device URL. The beta flag is fixed at injection and affects only that per-device URL.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.zennoren.plugins.securityapp.asset.sources.client.MSConnector;
import org.zennoren.plugins.securityapp.asset.sources.client.MSConnectorConfig;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MSGraphConnector extends MSConnector {

    private static final Logger LOG = LoggerFactory.getLogger(MSGraphConnector.class);

    /**
     * When true, single managed-device lookups use the beta path instead of v1.0; the list calls
     * ignore it.
     */
    private final boolean useBetaManagedDeviceEndpoint;

    @Inject
    public MSGraphConnector(OkHttpClient okHttpClient,
                            ObjectMapper objectMapper,
                            EncryptedValueService encryptedValueService,
                            @Named("assets_use_beta_intune_managed_device_endpoint") boolean useBetaManagedDeviceEndpoint) {
        super(okHttpClient, objectMapper, encryptedValueService);
        this.useBetaManagedDeviceEndpoint = useBetaManagedDeviceEndpoint;
    }

    public List<MSGraphUser> fetchUsers(MSConnectorConfig config) throws IOException {
        final Request usersRequest = buildRequest(config, MSGraphEndpoints.usersEndpoint(config.deploymentType()), MSGraphEndpoints.tokenScope(config.deploymentType()), true);
        final List<MSGraphUsersResponse> responsePages = fetchAllPages(usersRequest, MSGraphUsersResponse.class);

        return responsePages.stream()
                .flatMap(page -> page.users().stream())
                .toList();
    }

    public List<MSGraphDevice> fetchDevices(MSConnectorConfig config) throws IOException {
        final Request devicesRequest = buildRequest(config, MSGraphEndpoints.devicesEndpoint(config.deploymentType()), MSGraphEndpoints.tokenScope(config.deploymentType()), true);
        final List<MSGraphDevicesResponse> responsePages = fetchAllPages(devicesRequest, MSGraphDevicesResponse.class);

        return responsePages.stream()
                .flatMap(page -> page.devices().stream())
                .toList();
    }

    public MSGraphManagedDevice fetchManagedDevice(MSConnectorConfig config, String managedDeviceId) throws IOException {
        final Request deviceRequest = buildRequest(config, MSGraphEndpoints.managedDeviceEndpoint(config.deploymentType(), managedDeviceId, useBetaManagedDeviceEndpoint), MSGraphEndpoints.tokenScope(config.deploymentType()), false);
        return fetchResponse(deviceRequest, MSGraphManagedDevice.class);
    }

    /**
     * Costs one list pass plus one request per listed device, so 3 pages of 100 devices mean 300
     * follow-up calls made one after another.
     */
    public List<MSGraphManagedDevice> fetchManagedDevices(MSConnectorConfig config) throws IOException {
        final Request devicesRequest = buildRequest(config, MSGraphEndpoints.managedDevicesEndpoint(config.deploymentType()), MSGraphEndpoints.tokenScope(config.deploymentType()), true);
        final List<MSGraphManagedDevicesResponse> responsePages = fetchAllPages(devicesRequest, MSGraphManagedDevicesResponse.class);
        final List<MSGraphManagedDevice> managedDevices = new ArrayList<>();
        for (MSGraphManagedDevicesResponse page : responsePages) {
            for (MSGraphManagedDevice managedDevice : page.managedDevices()) {
                try {
                    LOG.debug("fetching managed device hardware info [{}].", managedDevice.id());
                    managedDevices.add(fetchManagedDevice(config, managedDevice.id()));
                } catch (Exception e) {
                    LOG.warn(e.getMessage());
                }
            }
        }
        return managedDevices;
    }
}
