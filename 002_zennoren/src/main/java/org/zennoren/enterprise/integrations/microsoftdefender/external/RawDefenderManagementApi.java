/*
 * Retrofit declaration of a single JSON GET on "api/alerts", relative to the client's base URL. It
 * sends the bearer value as the Authorization header and parses the body into a JsonNode. Retrofit
 * leaves out a query parameter whose value is null, so $filter and $expand are optional.
 */
package org.zennoren.enterprise.integrations.microsoftdefender.external;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface RawDefenderManagementApi {

    @Headers({
            "Accept: application/json"
    })
    @GET("api/alerts")
    Call<JsonNode> fetchContent(@Header("Authorization") final String authHeader,
                                @Nullable @Query(value = "$filter") final String filterForAlertCreationTime,
                                @Nullable @Query(value = "$expand") final String expand);

}
