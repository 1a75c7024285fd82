/*
 * Retrofit interface for three Salesforce REST calls: a SOQL query against the data API, the OAuth
 * client-credentials token request, and a log file download.
 */
package org.zennoren.enterprise.integrations.salesforce.external;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RawSalesforceManagementApi {
    @GET("/services/data/v58.0/query")
    Call<JsonNode> fetchAvailableEvents(@Header("Authorization") String token, @Nullable @Query("q") String query);

    @POST("/services/oauth2/token")
    Call<JsonNode> authenticate(@Query("client_id") String clientId, @Query("client_secret") String clientSecret, @Query("grant_type") String grantType);

    @GET
    Call<String> fetchFullEvent(@Header("Authorization") String token, @Url String logFileUrl);

}
