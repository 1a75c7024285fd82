/*
 * Retrofit description of the Okta HTTP calls: a form-encoded token request, plus user reads,
 * group listings, user creation and updates, password changes and lifecycle actions. Each method
 * returns a Call that has not run yet, so nothing reaches the network until the caller runs
 * execute or enqueue. A non-2xx status comes back as an unsuccessful Response rather than as an
 * exception. Every method takes its Authorization header value from the caller, so getting a token
 * and building the header string happen outside this interface. OktaUserApiFactory supplies the
 * base URL and the Jackson converter.
 */
package org.zennoren.plugins.cloud.users.okta.api;

import java.util.List;

import org.zennoren.plugins.cloud.users.okta.api.model.ChangePasswordRequest;
import org.zennoren.plugins.cloud.users.okta.api.model.CreateUserRequest;
import org.zennoren.plugins.cloud.users.okta.api.model.ListUsersResponse;
import org.zennoren.plugins.cloud.users.okta.api.model.SetPasswordRequest;
import org.zennoren.plugins.cloud.users.okta.api.model.TokenResponse;
import org.zennoren.plugins.cloud.users.okta.api.model.UpdateUserRequest;
import org.zennoren.plugins.cloud.users.okta.api.model.UserGroupsResponse;
import org.zennoren.plugins.cloud.users.okta.api.model.UserResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OktaUserApi {

    /**
     * This path has no leading slash, so Retrofit resolves it under the base URL's own path. The
     * other paths start with a slash, which replaces that path with the host root. The fields go
     * out as an application/x-www-form-urlencoded body, and basicAuth is sent as the header value
     * unchanged.
     */
    @FormUrlEncoded
    @Headers("Accept: application/json")
    @POST("oauth2/v1/token")
    Call<TokenResponse> getToken(@Header("Authorization") String basicAuth,
                                 @Field("grant_type") String grantType,
                                 @Field("username") String username,
                                 @Field("password") String password,
                                 @Field("scope") String scope);

    /**
     * A null id makes Retrofit reject the request with IllegalArgumentException, because path
     * values must not be null. The same holds for every userId and groupId parameter below.
     */
    @Headers("Accept: application/json")
    @GET("/api/v1/users/{userId}")
    Call<UserResponse> get(@Header("Authorization") String authorization,
                           @Path("userId") String id);

    @Headers("Accept: application/json")
    @GET("/api/v1/users/{userId}/groups")
    Call<List<UserGroupsResponse>> listUserGroups(@Header("Authorization") String authorization,
                                                  @Path("userId") String id);

    /**
     * The limit=200 query is part of the path template, so it is sent on every call and no
     * parameter here changes it.
     */
    @Headers("Accept: application/json")
    @GET("/api/v1/groups/{groupId}/users?limit=200")
    Call<List<ListUsersResponse>> listGroupUsers(@Header("Authorization") String authorization,
                                                 @Path("groupId") String id);

    @Headers("Accept: application/json")
    @POST("/api/v1/users/?activate=true")
    Call<UserResponse> create(@Header("Authorization") String authorization,
                              @Body CreateUserRequest createUserRequest);

    /**
     * update and setPassword post to the same path and differ only in body type, so which fields
     * the server receives depends on what each body object serializes.
     */
    @Headers("Accept: application/json")
    @POST("/api/v1/users/{userId}")
    Call<UserResponse> update(@Header("Authorization") String authorization,
                              @Path("userId") String id,
                              @Body UpdateUserRequest updateUserRequest);

    @Headers("Accept: application/json")
    @POST("/api/v1/users/{userId}")
    Call<UserResponse> setPassword(@Header("Authorization") String authorization,
                                   @Path("userId") String id,
                                   @Body SetPasswordRequest setPasswordRequest);

    /**
     * The Call<Void> methods send no Accept header and discard any response body, so the caller
     * can judge the outcome only from the Response status.
     */
    @POST("/api/v1/users/{userId}/credentials/change_password")
    Call<Void> changePassword(@Header("Authorization") String authorization,
                              @Path("userId") String id,
                              @Body ChangePasswordRequest changePasswordRequest);

    @POST("/api/v1/users/{userId}/lifecycle/deactivate")
    Call<Void> deactivate(@Header("Authorization") String authorization,
                          @Path("userId") String id);

    @DELETE("/api/v1/users/{userId}")
    Call<Void> delete(@Header("Authorization") String authorization,
                      @Path("userId") String id);

    @POST("/api/v1/users/{userId}/lifecycle/suspend")
    Call<Void> suspend(@Header("Authorization") String authorization,
                       @Path("userId") String id);

    @POST("/api/v1/users/{userId}/lifecycle/unsuspend")
    Call<Void> unSuspend(@Header("Authorization") String authorization,
                         @Path("userId") String id);
}
