/*
 * Declares the HTTP endpoints the client calls through Retrofit: listing datafeeds, obtaining an
 * OAuth token, opening a datafeed stream and refreshing its session. Fixed paths resolve against
 * the factory's base URL, while the stream and refresh calls take a full URL through @Url.
 */
package org.zennoren.enterprise.integrations.crowdstrike.external;

import com.fasterxml.jackson.databind.JsonNode;

import javax.annotation.Nullable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RawCrowdStrikeManagementApi {

    @Headers("Accept: application/json")
    @GET("sensors/entities/datafeed/v2/")
    Call<JsonNode> fetchResource(@Header("Authorization") String authString, @Query("appId") @Nullable String appId);

    @Headers({
            "Content-type: application/x-www-form-urlencoded",
            "Accept: application/json"
    })
    @POST("oauth2/token")
    Call<JsonNode> accessToken(@Body RequestBody body);

    @Streaming
    @Headers({"ContentType: application/json"})
    @GET
    Call<ResponseBody> readDatafeedStream(
            @Header("Authorization") String tokenHeader,
            @Url String fullUrl,
            @Query("offset") Long offset
    );

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST()
    Call<JsonNode> refreshStream(@Header("Authorization") String authString, @Url String fullUlr);

}
