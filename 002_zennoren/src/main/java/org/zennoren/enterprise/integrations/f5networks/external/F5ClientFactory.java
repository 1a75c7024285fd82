/*
 * Builds Retrofit proxies for the F5 BIG-IP management API and either wraps them in F5Client
 * instances or uses one directly to test a login. getManagementApi is the shared path: it points
 * Retrofit at https plus the given management address. It uses either the injected OkHttp client
 * or a derived client that skips certificate and host name checks. checkCredentials makes one
 * login request without retries and reports any failure as a BadRequestException.
 */
package org.zennoren.enterprise.integrations.f5networks.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;

import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.zennoren.enterprise.integrations.f5networks.external.model.F5Property;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class F5ClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(F5ClientFactory.class);
    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;


    @Inject
    public F5ClientFactory(final ObjectMapper objectMapper, final OkHttpClient okHttpClient) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
    }

    /**
     * Returns F5Property.VALID_RESULT only on a 2xx login; transport errors and non-2xx responses
     * both become a BadRequestException, which JAX-RS maps to HTTP 400.
     */
    public String checkCredentials(final String userName, final String password, final String managementIP, final boolean disableTLSCheck) {
        final Map<String, String> map = new HashMap<>();
        map.put(F5Property.USER_NAME, userName);
        map.put(F5Property.PASSWORD, password);
        map.put(F5Property.LOGIN_PROVIDER_NAME, "tmos");

        Response<JsonNode> response;
        try {
            response = getManagementApi(managementIP, disableTLSCheck).login(map).execute();
        } catch (Exception e) {
            LOG.error("Failed to authenticate with F5 server: [{}]", e.getMessage(), e);
            throw new BadRequestException(e.getMessage());
        }

        if (response.isSuccessful()) {
            return F5Property.VALID_RESULT;
        } else {
            // response.message() is the HTTP reason phrase, not the response body.
            throw new BadRequestException(response.message());
        }
    }

    /**
     * Each call builds a new proxy and a new F5Client with its own token state; only the injected
     * OkHttp client is shared.
     */
    public F5Client getClient(final String managementIP, final String userName, final String password, final boolean enableRetries, final boolean disableTLSCheck) throws MalformedURLException {
        LOG.debug("Creating new F5 BIG-IP client for Management server [{}]", managementIP);

        return new F5Client(getManagementApi(managementIP, disableTLSCheck), userName, password, enableRetries);
    }

    public RawF5ManagementApi getManagementApi(final String managementIP, final boolean disableTLSCheck) {
        final String endpoint = StringUtils.f("https://%s", managementIP);
        // Retrofit tries converters in order: scalars handles String and primitive types, and
        // Jackson takes the rest, such as the JsonNode responses and the login Map body.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper));


        Retrofit retrofit;
        // When disableTLSCheck is set, a new client is derived on every call; otherwise the
        // injected client is used unchanged.
        if (disableTLSCheck) {
            retrofit = retrofitBuilder.client(getTrustAllHttpClient()).build();
        } else {
            retrofit = retrofitBuilder.client(okHttpClient).build();
        }
        return retrofit.create(RawF5ManagementApi.class);
    }

    /**
     * Derives from the injected client through newBuilder, so it shares that client's connection
     * pool and dispatcher, then sets 60-second read and connect timeouts. The trust manager's
     * check methods return without throwing, so any certificate chain is accepted, and the host
     * name verifier returns true for every host. Any setup exception is rethrown unchecked.
     */
    public OkHttpClient getTrustAllHttpClient() {
        try {
            // Create a trust manager that does not validate certificate chains
            final TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(final java.security.cert.X509Certificate[] chain,
                                                       final String authType) {
                        }

                        @Override
                        public void checkServerTrusted(final java.security.cert.X509Certificate[] chain,
                                                       final String authType) {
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

            final OkHttpClient.Builder builder = okHttpClient.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS);

            // OkHttp takes the trust manager together with the socket factory; the cast matches
            // the single element created above.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier((hostname, session) -> true);

            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
