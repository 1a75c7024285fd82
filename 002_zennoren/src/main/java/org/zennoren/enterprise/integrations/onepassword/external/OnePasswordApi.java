/*
 * Retrofit declarations for two JSON calls that each carry a caller-built Authorization header: a
 * GET that checks a token, and a POST that fetches one page of log events from a URL the caller
 * supplies.
 */
package org.zennoren.enterprise.integrations.onepassword.external;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.zennoren.enterprise.integrations.services.InputRawApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface OnePasswordApi extends InputRawApi {

    /**
     * The relative path is resolved against the base URL of the Retrofit instance that implements
     * this interface.
     */
    @Headers("Accept: application/json")
    @GET("api/auth/introspect")
    Call<JsonNode> introspect(@Header("Authorization") String bearerToken);

    @Headers("Accept: application/json")
    @POST
    Call<JsonNode> fetchOnePasswordLogs(@Header("Authorization") String bearerToken,
                                        @Url String endPointURL,
                                        @Body Map<String, String> requestBody);

}
