/*
 * Declares the two calls Retrofit turns into HTTP requests: a JSON login POST, and a GET of log
 * stats for one log type authenticated by the X-F5-Auth-Token header.
 */
package org.zennoren.enterprise.integrations.f5networks.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RawF5ManagementApi {

    @Headers({
            "Accept: application/json"
    })
    @POST("/mgmt/shared/authn/login")
    Call<JsonNode> login(@Nullable @Body final Map<String, String> requestBody);

    /**
     * The path has no leading slash, so it resolves against the base URL, which has no path, and
     * lands at the same host root as login.
     */
    @Headers({
            "Accept: application/json"
    })
    @GET("mgmt/tm/sys/log/{logType}/stats")
    Call<JsonNode> listAvailableContent(@Header("X-F5-Auth-Token") final String accessToken, @Path("logType") String client, @Query("options") String asm_cookie);
}
