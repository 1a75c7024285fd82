package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import jakarta.annotation.Nullable;

import java.util.List;

import okhttp3.FormBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * CrowdStrike Falcon API interface using Retrofit.
 */
public interface CrowdStrikeApi {
    /**
     * Get OAuth2 access token.
     *
     * API Endpoint: POST /oauth2/token
     *
     * @param body Form-encoded request body containing client credentials
     * @return OAuth2 token response
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST("/oauth2/token")
    Call<CrowdStrikeTokenResponse> getAccessToken(@Body FormBody body);

    /**
     * Query device IDs with optional filtering.
     * Used to get available device IDs for fetching full device details.
     *
     * API Endpoint: GET /devices/queries/devices/v1
     *
     * @param authHeader OAuth2 Bearer token
     * @param filter FQL filter expression (optional)
     * @param limit Maximum number of results per request
     * @param offset Pagination offset
     * @return Response containing list of device IDs
     */
    @GET("/devices/queries/devices/v1")
    Call<CrowdStrikeDeviceIdsResponse> getDeviceIds(
            @Header("Authorization") String authHeader,
            @Nullable @Query("filter") String filter,
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Get device details for specified device IDs.
     * Retrieves full device information including hostname, MAC addresses, and last_seen
     *
     * API Endpoint: GET /devices/entities/devices/v2
     *
     * @param authHeader OAuth2 Bearer token
     * @param ids List of device IDs to fetch
     * @return Response containing device details
     */
    @GET("/devices/entities/devices/v2")
    Call<CrowdStrikeDevicesResponse> getDevices(
            @Header("Authorization") String authHeader,
            @Query("ids") List<String> ids
    );

    /**
     * Query vulnerabilities with optional filtering.
     *
     * API Endpoint: GET /spotlight/combined/vulnerabilities/v1
     *
     * @param authHeader OAuth2 Bearer token
     * @param filter FQL filter expression (optional)
     * @param limit Maximum number of results per request
     * @param offset Pagination offset
     * @param facets List of facets to include, e.g. host_info, cve, remediation
     * @return Response containing vulnerability details
     */
    @GET("/spotlight/combined/vulnerabilities/v1")
    Call<CrowdStrikeVulnerabilitiesResponse> getVulnerabilities(
            @Header("Authorization") String authHeader,
            @Query("filter") String filter,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("facet") List<String> facets
    );
}
