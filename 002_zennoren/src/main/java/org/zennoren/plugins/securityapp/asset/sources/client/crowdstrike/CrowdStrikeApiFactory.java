package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Factory for creating CrowdStrike API clients for different regions.
 */
public class CrowdStrikeApiFactory {
    private final OkHttpClient okHttpClient;
    private final ObjectMapper objectMapper;
    /**
     * Keyed by the region string exactly as passed, so "US-1" and "us-1" get separate clients even
     * though both resolve to the same base URL.
     */
    private final ConcurrentHashMap<String, CrowdStrikeApi> apiCache = new ConcurrentHashMap<>();

    @Inject
    public CrowdStrikeApiFactory(final OkHttpClient okHttpClient, final ObjectMapper objectMapper) {
        this.okHttpClient = okHttpClient;
        this.objectMapper = objectMapper;
    }

    /**
     * Create or get a cached API client for the specified region.
     *
     * @param region CrowdStrike region (us-1, us-2, eu-1, us-gov-1)
     * @return CrowdStrike API client for the region
     */
    public CrowdStrikeApi createApi(final String region) {
        // An unknown region throws from getApiUrl inside computeIfAbsent, so nothing is cached and
        // the exception reaches the caller. All regions share one OkHttpClient and ObjectMapper.
        return apiCache.computeIfAbsent(region, r -> {
            String baseUrl = CrowdStrikeEndpoints.getApiUrl(r);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                    .build();
            return retrofit.create(CrowdStrikeApi.class);
        });
    }
}
