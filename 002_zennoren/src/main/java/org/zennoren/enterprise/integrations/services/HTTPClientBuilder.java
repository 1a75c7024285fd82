/*
 * Creates Retrofit clients for RawManagementApi and other InputRawApi interfaces, all built on one
 * injected OkHttpClient and ObjectMapper. Each getter starts from getRetrofitBuilder, attaches an
 * OkHttp client chosen by the caller's flag or timeout, and has Retrofit generate the interface
 * implementation. Clients derived with newBuilder share the injected client's connection pool and
 * dispatcher and override only timeouts and TLS settings. Nothing is cached, so every call builds
 * a fresh Retrofit instance.
 */
package org.zennoren.enterprise.integrations.services;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HTTPClientBuilder {

    private final ObjectMapper objectMapper;

    private final OkHttpClient okHttpClient;

    @Inject
    public HTTPClientBuilder(ObjectMapper objectMapper, OkHttpClient okHttpClient) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    /**
     * Same flow as the non-generic overload but returns whatever interface the caller names; the
     * bound admits only types that extend InputRawApi. When disableTLSCheck is true, a new OkHttp
     * client is built on every call.
     */
    public <T extends InputRawApi> T getManagementApi(String clientBaseUrl, boolean disableTLSCheck, Class<T> apiClass) {
        final Retrofit.Builder retrofitBuilder = getRetrofitBuilder(clientBaseUrl);
        final Retrofit retrofit;
        if(disableTLSCheck) {
            retrofit = retrofitBuilder.client(getTrustAllHttpClient()).build();
        } else {
            retrofit = retrofitBuilder.client(okHttpClient).build();
        }

        return retrofit.create(apiClass);
    }

    public RawManagementApi getManagementApi(String clientBaseUrl, boolean disableTLSCheck) {
        final Retrofit.Builder retrofitBuilder = getRetrofitBuilder(clientBaseUrl);
        final Retrofit retrofit;
        if(disableTLSCheck) {
            retrofit = retrofitBuilder.client(getTrustAllHttpClient()).build();
        } else {
            retrofit = retrofitBuilder.client(okHttpClient).build();
        }

        return retrofit.create(RawManagementApi.class);
    }

    /**
     * Derives from the injected client with 60-second read and connect timeouts and replaces its
     * SSL socket factory and host name check; any checked failure during SSLContext setup is
     * rethrown unchecked.
     */
    public OkHttpClient getTrustAllHttpClient() {
            try {
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };

                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());

                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                OkHttpClient.Builder builder = okHttpClient.newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS);

                builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
                builder.hostnameVerifier((hostname, session) -> true);

                return builder.build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
    }

    /**
     * The timeout is counted in minutes: a timeout of 2 gives two-minute read and connect
     * timeouts. This path never uses the TLS override.
     */
    public RawManagementApi getSESManagementApi(String clientBaseUrl, int timeout) {
        OkHttpClient.Builder okHttpClientBuilder = okHttpClient.newBuilder()
                .readTimeout(timeout, TimeUnit.MINUTES)
                .connectTimeout(timeout, TimeUnit.MINUTES);
        final Retrofit retrofit = getRetrofitBuilder(clientBaseUrl).client(okHttpClientBuilder.build()).build();
        return retrofit.create(RawManagementApi.class);
    }

    /**
     * Retrofit tries converters in the order they were added, so String and primitive bodies go to
     * the scalars converter and everything else, such as JsonNode, falls through to Jackson with
     * the shared mapper. The base URL must end in '/' or baseUrl throws.
     */
    public Retrofit.Builder getRetrofitBuilder(String clientBaseUrl) {
        return new Retrofit.Builder()
                .baseUrl(clientBaseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper));
    }

}
