/*
 * Sends anomaly detector delete and stop requests to an OpenSearch host through Retrofit. Each
 * call goes through the detectorResource supplier, which picks a random active indexer host and
 * strips user info from the base URL. The untrimmed URL is kept for basic-auth credentials, and an
 * interceptor adds JSON, authorization and marker headers. callEndpoint and executeCall run the
 * call synchronously and turn unsuccessful responses and IO failures into
 * OpenSearchClientException, with parseError reading the error body as ApiError.
 */
package org.zennoren.plugins.enterprise.os2.securityapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.HttpHeaders;
import com.google.common.net.MediaType;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.zennoren.plugins.securityapp.anomaly.AnomalyClientAdapter;
import org.zennoren.plugins.securityapp.anomaly.AnomalyDetectorApi;
import org.zennoren.plugins.securityapp.anomaly.OpenSearchClientException;
import org.zennoren.plugins.securityapp.anomaly.model.ApiError;
import org.zennoren.plugins.securityapp.anomaly.model.DeleteDetectorResponse;
import org.zennoren.plugins.securityapp.anomaly.model.DetectorStatusResponse;
import org.graylog2.configuration.SearchIndexerHostsService;
import org.graylog2.security.jwt.IndexerJwtAuthToken;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class AnomalyClientAdapterOS2 implements AnomalyClientAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(AnomalyClientAdapterOS2.class);
    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    private final SearchIndexerHostsService searchIndexerHostsService;
    /**
     * A method reference, not a cached instance: every call rebuilds the HTTP client and Retrofit
     * proxy and picks a host again.
     */
    private final Supplier<AnomalyDetectorApi> detectorResource;
    private final IndexerJwtAuthToken indexerJwtAuthToken;

    @Inject
    public AnomalyClientAdapterOS2(ObjectMapper objectMapper, OkHttpClient okHttpClient, SearchIndexerHostsService searchIndexerHostsService, IndexerJwtAuthToken indexerJwtAuthToken) {
        this.okHttpClient = okHttpClient;
        this.objectMapper = objectMapper;
        this.searchIndexerHostsService = searchIndexerHostsService;
        this.detectorResource = this::createDetectorResource;
        this.indexerJwtAuthToken = indexerJwtAuthToken;
    }

    private AnomalyDetectorApi createDetectorResource() {
        // may still carry user info, which is used for the authorization header
        final URL url = getUrl();
        // base URL for the API calls, without user info
        final URL urlSansUserInfo = buildOpenSearchUrlTrimUser(url);
        // The interceptor runs per request, so the authorization value is recomputed each time;
        // method(original.method(), original.body()) keeps the original verb and body.
        final var http = okHttpClient.newBuilder().addInterceptor(chain -> {
            final var original = chain.request();
            final var builder = original.newBuilder()
                    .header(HttpHeaders.ACCEPT, MediaType.JSON_UTF_8.toString())
                    .header("X-Requested-By", "Graylog Server")
                    .method(original.method(), original.body())
                    .header(HttpHeaders.AUTHORIZATION, getAuthorization(url))
                    .header("X-Graylog-No-Session-Extension", "true");

            return chain.proceed(builder.build());
        }).build();

        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(urlSansUserInfo)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(http)
                .build();

        return retrofit.create(AnomalyDetectorApi.class);
    }

    private URL getUrl() {
        final List<URI> hosts = searchIndexerHostsService.getHosts().activeHosts();

        try {
            // With 3 active hosts, the index is 0, 1 or 2. With no active hosts, nextInt throws
            // IllegalArgumentException because the bound must exceed the origin.
            final int i = ThreadLocalRandom.current().nextInt(0, hosts.size());
            // get random host from list
            return hosts.get(i)
                    .toURL();
        } catch (MalformedURLException e) {
            // Converts the checked exception so the supplier can be used without throws clauses.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private <T, R> R callEndpoint(Function<T, Call<R>> endpoint, T argument) {
        final var call = endpoint.apply(argument);
        return executeCall(call);
    }

    private <R> R executeCall(Call<R> call) {
        try {
            final var callResp = call.execute();
            // Any non-2xx status becomes an exception carrying the parsed ApiError.
            if (!callResp.isSuccessful()) {
                ApiError error = parseError(callResp);
                throw new OpenSearchClientException(error);
            }

            return callResp.body();
        } catch (IOException e) {
            // Network or read failures keep their message and cause.
            throw new OpenSearchClientException(e.getMessage(), e);
        }

    }

    private <R> ApiError parseError(Response<R> callResp) {
        ResponseBody errorBody = callResp.errorBody();
        // A missing or empty error body yields a generic 500; an unknown length (-1) still goes on
        // to parsing.
        if (errorBody == null || errorBody.contentLength() == 0) {
            return ApiError.of(500, "Unknown communication error with OpenSearch");
        }

        try {
            ApiError error = objectMapper.readValue(errorBody.byteStream(), ApiError.class);
            LOG.warn("Error response received from OpenSearch: [Code: {} Error: {}]", callResp.code(), error.error());
            return error;
        } catch (IOException e) {
            LOG.warn("Unable to parse OpenSearch API Error. {}", e.getMessage());
        }

        // Reached only when the error body could not be parsed as ApiError.
        return ApiError.of(500, "An unexpected error occurred while communicating with OpenSearch that could not be read");
    }

    @Override
    public DeleteDetectorResponse deleteDetectorById(String detectorId) {
        // Each public operation passes its id through callEndpoint, which resolves a fresh client
        // before the call.
        return callEndpoint(id -> detectorResource.get().deleteById(id), detectorId);
    }

    @Override
    public DetectorStatusResponse stopDetector(String detectorId) {
        return callEndpoint(id -> detectorResource.get().stop(id), detectorId);
    }

    /**
     * Trims the user info from the given URL, preserving the protocol, host, and port.
     * It's a preventive measure, used to trim the user info before generating the final URL in {@link AnomalyClientAdapterOS2#createDetectorResource}
     * @param url The URL to trim
     * @return The new URL without the user info
     */
    static URL buildOpenSearchUrlTrimUser(URL url) {
        // keep only protocol, host and port if present
        String urlString = StringUtils.f("%s://%s", url.getProtocol(), url.getHost());
        if (url.getPort() != -1) {
            urlString += ":" + url.getPort();
        }

        try {
            return new URI(urlString).toURL();
        } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * For basic auth, the user info is Base64-encoded as UTF-8; for example, u:p gives the value
     * Basic dTpw.
     */
    private String getAuthorization(URL url) {
        // indexer token auth is the preferred option
        // if it is not present, we will fall back to basic auth
        return indexerJwtAuthToken.headerValue()
                .orElseGet(() -> {
                    // taken from the untrimmed URL, since the base URL of the detector resource has no user info
                    String userInfo = url.getUserInfo();
                    // A blank or absent user info falls back to the admin:admin credentials.
                    if (org.apache.commons.lang3.StringUtils.isBlank(userInfo)) {
                        userInfo = "admin:admin";
                    }

                    final String encoded = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));

                    return "Basic " + encoded;
                });
    }
}
