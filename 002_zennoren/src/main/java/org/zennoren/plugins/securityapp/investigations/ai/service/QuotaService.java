/*
 * Fetches the cluster's AI quota status from the proxy's quota endpoint and decodes it into a
 * QuotaStatusResponse. Each failure, whether the call throws an IOException or the body cannot be
 * decoded, is logged and reported as a NotFoundException with the same retrieval error message, so
 * callers get a 404 rather than a partial result.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.Optional;

import org.zennoren.plugins.aiservice.AIProxyClient;
import org.zennoren.plugins.securityapp.investigations.ai.response.QuotaStatusResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaService {

    private static final Logger LOG = LoggerFactory.getLogger(QuotaService.class);
    static final String QUOTA = "quota";
    public static final String QUOTA_STATUS_RETRIEVAL_ERROR_MSG = "Could not retrieve quota status for the cluster";
    private final AIProxyClient aiProxyClient;
    private final ObjectMapper objectMapper;

    @Inject
    public QuotaService(ObjectMapper objectMapper, AIProxyClient aiProxyClient) {
        this.objectMapper = objectMapper;
        this.aiProxyClient = aiProxyClient;
    }

    public QuotaStatusResponse getQuotaStatus() {
        try {
            // The error message is handed to the proxy client as well as used for the exceptions
            // below.
            final String responseBody = aiProxyClient.getRequest(QUOTA, QUOTA_STATUS_RETRIEVAL_ERROR_MSG);
            return parseResponse(responseBody)
                    .orElseThrow(() -> new NotFoundException(QUOTA_STATUS_RETRIEVAL_ERROR_MSG));
        } catch (IOException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
            throw new NotFoundException(QUOTA_STATUS_RETRIEVAL_ERROR_MSG, e);
        }
    }

    /**
     * Decoding errors become an empty result, so getQuotaStatus maps them to the same
     * NotFoundException as call failures.
     */
    private Optional<QuotaStatusResponse> parseResponse(String response) {
        try {
            return Optional.of(objectMapper.readValue(response, QuotaStatusResponse.class));
        } catch (JacksonException e) {
            LOG.error("Could not decode response: " + e.getMessage(), e);
            return Optional.empty();
        }
    }
}
