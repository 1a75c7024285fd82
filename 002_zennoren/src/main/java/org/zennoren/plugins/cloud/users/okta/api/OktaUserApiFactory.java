/*
 * Builds OktaUserApi clients from the injected ObjectMapper, the OkHttpClient and the Okta org URL
 * in AuthConfiguration. Each createClient call assembles a new Retrofit instance, while the one
 * HTTP client and the one mapper are shared by every client it returns.
 */
package org.zennoren.plugins.cloud.users.okta.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import okhttp3.OkHttpClient;

import org.zennoren.plugins.cloud.auth.AuthConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class OktaUserApiFactory {
    private static final Logger LOG = LoggerFactory.getLogger(OktaUserApiFactory.class);

    private final ObjectMapper objectMapper;
    private final OkHttpClient okHttpClient;
    private final AuthConfiguration configuration;

    @Inject
    public OktaUserApiFactory(final ObjectMapper objectMapper,
                              final OkHttpClient okHttpClient,
                              final AuthConfiguration configuration) {
        this.objectMapper = objectMapper;
        this.okHttpClient = okHttpClient;
        this.configuration = configuration;
    }

    public OktaUserApi createClient() {
        // Retrofit rejects a base URL whose path does not end in a slash, so build throws
        // IllegalArgumentException for such a value.
        final String oktaOrgUrl = configuration.getOktaOrgUrl().toString();
        LOG.debug("Creating Okta client for org url [{}].", oktaOrgUrl);

        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(oktaOrgUrl)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();

        return retrofit.create(OktaUserApi.class);
    }
}
