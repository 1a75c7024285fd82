/*
 * Wraps the Retrofit API to test connections and to fetch device IDs, device details and
 * open-filtered or caller-filtered vulnerabilities. Each public call that has work to do first
 * gets an OAuth2 bearer token, by decrypting the client secret and posting it to the token
 * endpoint. It then takes the region's cached client from the factory and runs its calls. A
 * non-2xx status, a missing body or a non-empty errors list is turned into an IOException. Paged
 * queries step the offset until it reaches the reported total, and device details are fetched in
 * fixed-size batches. No token is kept between calls, and the class holds no mutable state.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

public class CrowdStrikeConnector {
    private static final Logger LOG = LoggerFactory.getLogger(CrowdStrikeConnector.class);

    /**
     * Page size for device ID queries; with a reported total of 12000, fetchDeviceIds requests
     * offsets 0, 5000 and 10000.
     */
    private static final int DEVICE_IDS_PAGE_SIZE = 5000;
    /**
     * Maximum number of IDs sent in one getDevices call; fetchDevices slices its ID list into
     * sublists of at most this size.
     */
    private static final int DEVICE_BATCH_SIZE = 100;
    private static final int VULNERABILITIES_PAGE_SIZE = 500;
    /**
     * Facets sent with every vulnerability query, in both the scanner test and
     * fetchVulnerabilities.
     */
    private static final List<String> VULNERABILITY_FACETS = List.of("host_info", "cve", "remediation");
    /**
     * Used only by testConnectionForScanner; fetchVulnerabilities builds its filter from its own
     * arguments and does not add this status condition.
     */
    private static final String VULNERABILITY_OPEN_FILTER = "status:'open'";

    private final CrowdStrikeApiFactory apiFactory;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public CrowdStrikeConnector(final CrowdStrikeApiFactory apiFactory, final EncryptedValueService encryptedValueService) {
        this.apiFactory = apiFactory;
        this.encryptedValueService = encryptedValueService;
    }

    /**
     * Test CrowdStrike Falcon API connection for asset sources.
     *
     * Uses the GET /devices/queries/devices/v1 endpoint as a canary check.
     */
    public void testConnectionForAssetSource(final String region, final String clientId, final EncryptedValue clientSecret) throws IOException {
        // The token is requested before anything else, so bad credentials, a wrong region or an
        // undecryptable secret fail here with the token error message.
        final String accessToken = getAccessToken(region, clientId, clientSecret);
        final CrowdStrikeApi api = apiFactory.createApi(region);

        // Test devices/queries/devices/v1 endpoint with limit=1
        final Response<CrowdStrikeDeviceIdsResponse> deviceIdsResponse = api
                .getDeviceIds("Bearer " + accessToken, null, 1, 0)
                .execute();
        // The canary query above uses no filter, a limit of 1 and an offset of 0, so it checks
        // access without paging through devices.
        if (!deviceIdsResponse.isSuccessful()) {
            throw new IOException(StringUtils.f(
                    "Failed to query device IDs (HTTP %d): %s. " +
                            "Verify that the region is correct and credentials have 'hosts:read' and 'devices:read' permissions.",
                    deviceIdsResponse.code(),
                    getErrorMessage(deviceIdsResponse)
            ));
        }

        final CrowdStrikeDeviceIdsResponse deviceIdsBody = deviceIdsResponse.body();
        if (deviceIdsBody == null) {
            throw new IOException("Empty response when querying device IDs");
        }
        // A 2xx response can still carry entries in its errors list, so this check is needed after
        // the status and body checks.
        checkForErrors(deviceIdsBody);

        // Test devices/entities/devices/v2 endpoint
        // Only test if we got at least one device ID
        if (deviceIdsBody.resources() != null && !deviceIdsBody.resources().isEmpty()) {
            // Only the first returned ID is sent to the details endpoint. When the account has no
            // devices, this second check is skipped and the test passes on the ID query alone.
            final List<String> firstDeviceId = List.of(deviceIdsBody.resources().getFirst());
            final Response<CrowdStrikeDevicesResponse> devicesResponse = api
                    .getDevices("Bearer " + accessToken, firstDeviceId)
                    .execute();
            if (!devicesResponse.isSuccessful()) {
                throw new IOException(StringUtils.f(
                        "Failed to fetch device details (HTTP %d): %s. " +
                                "Verify that credentials have 'devices:read' permission, and that at least one device exists.",
                        devicesResponse.code(),
                        getErrorMessage(devicesResponse)
                ));
            }

            final CrowdStrikeDevicesResponse devicesBody = devicesResponse.body();
            if (devicesBody == null) {
                throw new IOException("Empty response when fetching device details");
            }
            checkForErrors(devicesBody);
        }

        LOG.debug("Asset source connection test successful for CrowdStrike region: {}", region);
    }

    /**
     * Test CrowdStrike Falcon API connection for scanners.
     *
     * Uses the GET /spotlight/combined/vulnerabilities/v1 endpoint.
     */
    public void testConnectionForScanner(final String region, final String clientId, final EncryptedValue clientSecret) throws IOException {
        final String accessToken = getAccessToken(region, clientId, clientSecret);
        final CrowdStrikeApi api = apiFactory.createApi(region);

        // Test spotlight/combined/vulnerabilities/v1 endpoint
        final Response<CrowdStrikeVulnerabilitiesResponse> vulnsResponse = api
                .getVulnerabilities("Bearer " + accessToken, VULNERABILITY_OPEN_FILTER, 1, 0, VULNERABILITY_FACETS)
                .execute();
        // The vulnerability check asks for one open vulnerability with the usual facets and fails
        // on any non-2xx status.
        if (!vulnsResponse.isSuccessful()) {
            throw new IOException(StringUtils.f(
                    "Failed to query vulnerabilities (HTTP %d): %s. " +
                            "Verify that the region is correct and credentials have 'spotlight-vulnerabilities:read' permission.",
                    vulnsResponse.code(),
                    getErrorMessage(vulnsResponse)
            ));
        }

        final CrowdStrikeVulnerabilitiesResponse vulnsBody = vulnsResponse.body();
        if (vulnsBody == null) {
            throw new IOException("Empty response when querying vulnerabilities");
        }
        checkForErrors(vulnsBody);

        LOG.debug("Scanner connection test successful for CrowdStrike region: {}", region);
    }

    /**
     * Fetch device IDs from CrowdStrike.
     *
     * Returns all device IDs matching the filter.
     * Handles pagination automatically.
     *
     * API Endpoint: GET /devices/queries/devices/v1
     *
     * @param region CrowdStrike region
     * @param clientId OAuth2 client ID
     * @param clientSecret Encrypted OAuth2 client secret
     * @param filter Optional FQL filter expression
     * @return List of device IDs
     */
    public List<String> fetchDeviceIds(
            final String region,
            final String clientId,
            final EncryptedValue clientSecret,
            final String filter
    ) throws IOException {
        // One token is obtained and reused for every page request in the loop below.
        final String accessToken = getAccessToken(region, clientId, clientSecret);
        final CrowdStrikeApi api = apiFactory.createApi(region);

        final List<String> allDeviceIds = new ArrayList<>();
        int offset = 0;
        boolean hasMore = true;

        while (hasMore) {
            final Response<CrowdStrikeDeviceIdsResponse> response = api
                    .getDeviceIds(
                            "Bearer " + accessToken,
                            filter,
                            DEVICE_IDS_PAGE_SIZE,
                            offset
                    )
                    .execute();
            if (!response.isSuccessful()) {
                throw new IOException(StringUtils.f(
                        "Failed to fetch device IDs (HTTP %d): %s",
                        response.code(),
                        getErrorMessage(response)
                ));
            }
            final CrowdStrikeDeviceIdsResponse body = response.body();
            if (body == null) {
                throw new IOException("Empty response body when fetching device IDs");
            }
            checkForErrors(body);

            // A page with null resources adds nothing, but the pagination check below still
            // decides whether to continue.
            if (body.resources() != null) {
                allDeviceIds.addAll(body.resources());
            }

            // Check if there are more pages
            if (body.meta() != null && body.meta().pagination() != null) {
                // The total is a boxed Integer, so a pagination object without a total throws
                // NullPointerException when it is unboxed here.
                int total = body.meta().pagination().total();
                offset += DEVICE_IDS_PAGE_SIZE;
                // Example: with a total of 12000, the offset goes 5000, 10000, 15000, and the loop
                // stops after three requests. With a total of 0, it stops after the first request.
                hasMore = offset < total;
            } else {
                // Without meta or pagination, the first page is treated as the only page.
                hasMore = false;
            }
        }

        LOG.debug("Fetched {} device IDs from CrowdStrike", allDeviceIds.size());
        return allDeviceIds;
    }

    /**
     * Fetch device details for specified device IDs.
     *
     * API Endpoint: GET /devices/entities/devices/v2
     *
     * @param region CrowdStrike region
     * @param clientId OAuth2 client ID
     * @param clientSecret Encrypted OAuth2 client secret
     * @param deviceIds Set of device IDs to fetch
     * @return List of device details
     */
    public List<CrowdStrikeDevice> fetchDevices(
            final String region,
            final String clientId,
            final EncryptedValue clientSecret,
            final Set<String> deviceIds
    ) throws IOException {
        // Null or empty input returns an immutable empty list without requesting a token.
        if (deviceIds == null || deviceIds.isEmpty()) {
            return List.of();
        }

        final String accessToken = getAccessToken(region, clientId, clientSecret);
        final CrowdStrikeApi api = apiFactory.createApi(region);

        final List<CrowdStrikeDevice> allDevices = new ArrayList<>();
        // The set is copied into a list so it can be sliced by index; batch order follows the
        // set's iteration order.
        final List<String> deviceIdList = new ArrayList<>(deviceIds);

        // Fetch devices in batches of 100
        for (int i = 0; i < deviceIdList.size(); i += DEVICE_BATCH_SIZE) {
            // Example: 250 IDs give the batches [0,100), [100,200) and [200,250), which is three
            // requests.
            int end = Math.min(i + DEVICE_BATCH_SIZE, deviceIdList.size());
            // The subList is a view over deviceIdList and is sent as repeated ids query values.
            List<String> batch = deviceIdList.subList(i, end);

            final Response<CrowdStrikeDevicesResponse> response = api
                    .getDevices("Bearer " + accessToken, batch)
                    .execute();
            if (!response.isSuccessful()) {
                throw new IOException(StringUtils.f(
                        "Failed to fetch devices (HTTP %d): %s",
                        response.code(),
                        getErrorMessage(response)
                ));
            }

            final CrowdStrikeDevicesResponse body = response.body();
            if (body == null) {
                throw new IOException("Empty response body when fetching devices");
            }
            checkForErrors(body);

            if (body.resources() != null) {
                allDevices.addAll(body.resources());
            }
        }

        LOG.debug("Fetched {} device details from CrowdStrike", allDevices.size());
        return allDevices;
    }

    /**
     * Fetch vulnerabilities from CrowdStrike.
     *
     * Returns all vulnerabilities matching the filter.
     * Handles pagination automatically.
     *
     * API Endpoint: GET /spotlight/combined/vulnerabilities/v1
     *
     * @param region CrowdStrike region
     * @param clientId OAuth2 client ID
     * @param clientSecret Encrypted OAuth2 client secret
     * @param filter Optional FQL filter expression
     * @param updatedAfter Optional timestamp for filtering by update time
     * @return List of vulnerability objects
     */
    public List<JsonNode> fetchVulnerabilities(
            final String region,
            final String clientId,
            final EncryptedValue clientSecret,
            final String filter,
            final String updatedAfter
    ) throws IOException {
        // The token is fetched before the filter is built and is reused for every page.
        final String accessToken = getAccessToken(region, clientId, clientSecret);
        final CrowdStrikeApi api = apiFactory.createApi(region);

        // Build combined filter
        String combinedFilter = buildVulnerabilityFilter(filter, updatedAfter);

        // Resources are kept as raw JsonNode objects, so no field mapping happens here.
        final List<JsonNode> allVulnerabilities = new ArrayList<>();

        int offset = 0;
        boolean hasMore = true;

        while (hasMore) {
            final Response<CrowdStrikeVulnerabilitiesResponse> response = api
                    .getVulnerabilities(
                            "Bearer " + accessToken,
                            combinedFilter,
                            VULNERABILITIES_PAGE_SIZE,
                            offset,
                            VULNERABILITY_FACETS
                    )
                    .execute();
            if (!response.isSuccessful()) {
                throw new IOException(StringUtils.f(
                        "Failed to fetch vulnerabilities (HTTP %d): %s",
                        response.code(),
                        getErrorMessage(response)
                ));
            }

            final CrowdStrikeVulnerabilitiesResponse body = response.body();
            if (body == null) {
                throw new IOException("Empty response body when fetching vulnerabilities");
            }
            checkForErrors(body);

            if (body.resources() != null) {
                allVulnerabilities.addAll(body.resources());
            }

            // Check if there are more pages
            if (body.meta() != null && body.meta().pagination() != null) {
                // The same unboxing rule as in fetchDeviceIds applies: a pagination object with no
                // total throws NullPointerException.
                int total = body.meta().pagination().total();
                offset += VULNERABILITIES_PAGE_SIZE;
                // Example: with a total of 1200 and a page size of 500, the offsets requested are
                // 0, 500 and 1000, then 1500 ends the loop.
                hasMore = offset < total;
            } else {
                hasMore = false;
            }
        }

        LOG.debug("Fetched {} vulnerabilities from CrowdStrike", allVulnerabilities.size());
        return allVulnerabilities;
    }

    /**
     * Get access token via OAuth2 client credentials.
     */
    private String getAccessToken(final String region, final String clientId, final EncryptedValue clientSecret) throws IOException {
        // Decrypt client secret
        final String clientSecretDecrypted = encryptedValueService.decrypt(clientSecret);
        // A null or empty decrypted secret is rejected before any network call.
        if (clientSecretDecrypted == null || clientSecretDecrypted.isEmpty()) {
            throw new IOException("Client secret is not configured or could not be decrypted");
        }

        // Build form-encoded body
        final FormBody credentials = new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecretDecrypted)
                .build();

        // Request OAuth2 access token
        final CrowdStrikeApi api = apiFactory.createApi(region);
        // The token request goes through the same region client as the data calls and carries no
        // Authorization header.
        final Response<CrowdStrikeTokenResponse> response = api.getAccessToken(credentials).execute();

        if (!response.isSuccessful()) {
            throw new IOException(StringUtils.f(
                    "Failed to retrieve access token (HTTP %d): %s",
                    response.code(),
                    getErrorMessage(response)
            ));
        }

        if (response.body() == null) {
            throw new IOException("Failed to retrieve access token: Empty response body");
        }

        final CrowdStrikeTokenResponse tokenResponse = response.body();
        // Even a 2xx body fails when access_token is absent; the server's error description is
        // used as the message when present, and a generic message otherwise.
        if (tokenResponse.accessToken() == null) {
            final String errorMsg = tokenResponse.errorDescription() != null
                    ? tokenResponse.errorDescription()
                    : "Authentication failed";
            throw new IOException("Failed to retrieve access token: " + errorMsg);
        }

        return tokenResponse.accessToken();
    }

    /**
     * Build vulnerability filter combining the given filter and timestamp filtering.
     */
    private String buildVulnerabilityFilter(final String filter, final String updatedAfter) {
        final StringBuilder combinedFilter = new StringBuilder();

        // A blank filter is ignored, and a non-blank one is appended exactly as given, without
        // trimming.
        if (filter != null && !filter.trim().isEmpty()) {
            combinedFilter.append(filter);
        }

        if (updatedAfter != null && !updatedAfter.trim().isEmpty()) {
            if (!combinedFilter.isEmpty()) {
                // The two conditions are joined with "+". For example, filter F and timestamp T
                // give "F+updated_timestamp:>='T'", while T alone gives "updated_timestamp:>='T'".
                combinedFilter.append("+");
            }
            combinedFilter.append("updated_timestamp:>='").append(updatedAfter).append("'");
        }

        // Null is returned when both inputs are absent, so Retrofit leaves the filter query
        // parameter out of the request.
        return combinedFilter.isEmpty() ? null : combinedFilter.toString();
    }

    /**
     * Extract error message from response error body.
     */
    private String getErrorMessage(final Response<?> response) {
        // Try-with-resources closes the error body after reading. string() consumes it, so a
        // response's error body can be read only once.
        try (final ResponseBody errorBody = response.errorBody()) {
            if (errorBody == null) {
                return "No error body";
            }
            return errorBody.string();
        } catch (IOException e) {
            // A failure while reading is folded into the message, so the caller still gets an
            // exception that includes the HTTP status.
            return "Error reading error body: " + e.getMessage();
        }
    }

    /**
     * Check if the CrowdStrike API response contains errors.
     *
     * @param response The response to check (must implement CrowdStrikeResponse)
     * @throws IOException if the response contains errors
     */
    private void checkForErrors(final CrowdStrikeResponse response) throws IOException {
        // Only the first error's message is reported; any later entries in the list are not
        // included.
        if (response.errors() != null && !response.errors().isEmpty()) {
            final CrowdStrikeError firstError = response.errors().getFirst();
            throw new IOException("CrowdStrike API error: " + firstError.message());
        }
    }
}
