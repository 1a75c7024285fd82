/*
 * Retrofit calls to Mimecast API 2.0. Each call takes its URL as an argument, and Retrofit
 * resolves a relative URL against the client's base URL.
 */
package org.zennoren.enterprise.integrations.mimecastv2.api;

import com.fasterxml.jackson.databind.JsonNode;

import org.zennoren.enterprise.integrations.services.InputRawApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The Mimecast API 2.0 calls: the OAuth client-credentials token and the SIEM log reads. */
public interface MimecastApi extends InputRawApi {
    /**
     * Form-encoded token request; MimecastV2ClientFactory passes the grant type
     * client_credentials.
     */
    @Headers("Accept: application/json")
    @POST
    @FormUrlEncoded
    Call<JsonNode> getMimecastToken(@Url String tokenUrl,
                                    @Field("client_id") String clientId,
                                    @Field("client_secret") String clientSecret,
                                    @Field("grant_type") String grantType);

    /**
     * The Authorization header value and the JSON body are sent exactly as the caller builds them.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST
    Call<JsonNode> fetchMimecastLogs(@Url String url,
                                     @Header("Authorization") String authorization,
                                     @Body String requestBody);
}
