/*
 * Declares the HTTP calls that Retrofit turns into requests against the security and logging
 * services this module polls. Most methods take a full URL through @Url, which replaces the base
 * URL; those with a path in @POST resolve it against the client's base URL instead. Every method
 * returns an unexecuted Call, so the caller decides when to run it, for example through
 * RetrofitHTTPCall with retries.
 */
package org.zennoren.enterprise.integrations.services;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RawManagementApi {

    /**
     * Sends no body; only the Authorization header carries credentials, and the JSON reply is
     * parsed into a JsonNode.
     */
    @Headers({
            "Accept: application/json",
            "content-type: application/x-www-form-urlencoded"
    })
    @POST
    Call<JsonNode> symantecSESLogin(@Url String url,
                                    @Header("Authorization") String authorization);

    // Datafeed
    @POST
    @Streaming
    @Headers({
            "Content-Type: application/json",
            "Accept: application/x-ndjson",
            "Accept-Encoding: gzip"
    })
    Call<ResponseBody> symantecSESReadDatafeedStream(@Header("Authorization") String authorization,
                                                     @Body Map datafeedReadRequestBody,
                                                     @Url String datafeedPath);

    // Incidents
    @POST
    @Headers({
            "Accept: application/json",
            "content-type: application/json"
    })
    Call<JsonNode> symantecSESReadIncidents(@Url String incidentsPath,
                                            @Header("Authorization") String authorization,
                                            @Body Map incidentRequest);

    /**
     * The path value fills the {path} placeholder and, because it is not marked as already
     * encoded, Retrofit percent-encodes it, so a value like 'a/b' is sent as 'a%2Fb'.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("{path}")
    Call<JsonNode> symantecEDRListAvailableContent(@Header("Authorization") String authorization,
                                                   @Path("path") String path,
                                                   @Nullable @Body Map<String, Object> body);


    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("atpapi/oauth2/tokens")
    @FormUrlEncoded
    Call<JsonNode> symantecEDRLogin(@Header("Authorization") String authorization,
                                    @Field("grant_type") String grantType);


    /**
     * Posts to a fixed path on the base URL, whereas sophosToken takes the full token URL; both
     * send the same four form fields, URL-encoded.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST("api/v2/oauth2/token")
    @FormUrlEncoded
    Call<JsonNode> sophosCheckCredentials(@Field("grant_type") String grantType,
                                          @Field("client_id") String clientId,
                                          @Field("client_secret") String clientSecret,
                                          @Field("scope") String scope);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/x-www-form-urlencoded"
    })
    @POST
    @FormUrlEncoded
    Call<JsonNode> sophosToken(@Url String tokenUrl,
                               @Field("grant_type") String grantType,
                               @Field("client_id") String clientId,
                               @Field("client_secret") String clientSecret,
                               @Field("scope") String scope);

    /**
     * Plain GET to any full URL, carrying only an Authorization header.
     */
    @Headers({
            "Accept: application/json"
    })
    @GET
    Call<JsonNode> fetchApiDetails(@Header("Authorization") String authorization,
                                   @Url String url);

    /**
     * The tenant ID travels in the X-Tenant-ID header; the GET carries no body.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @GET
    Call<JsonNode> fetchLogs(@Url String siemApiEndpoint,
                             @Header("Authorization") String authorization,
                             @Header("X-Tenant-ID") String tenantId);


    /**
     * The String body passes through the scalars converter unchanged, so the caller must serialise
     * it first; the caller also supplies the Authorization header and the three x-mc headers on
     * each call.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST
    Call<JsonNode> getMimecastLogs(@Url String siemApiEndpoint,
                             @Header("Authorization") String authorization,
                             @Header("x-mc-req-id") String mcReqId,
                             @Header("x-mc-app-id") String mcAppId,
                             @Header("x-mc-date") String mcDate,
                             @Body String body);

}
