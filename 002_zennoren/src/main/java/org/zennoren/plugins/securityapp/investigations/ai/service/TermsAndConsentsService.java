/*
 * Wraps the AI proxy client for the terms and consents endpoints. It builds a relative path from
 * the "terms" or "consents" segment, sends the request and turns the JSON body into a response
 * type through the shared ObjectMapper. Both read methods pass the body through parseResponse,
 * which turns decoding errors into an empty Optional so each caller chooses its own fallback. I/O
 * failures become a NotFoundException that carries the matching error message.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.aiservice.AIProxyClient;
import org.zennoren.plugins.securityapp.investigations.ai.response.ConsentsListResponse;
import org.zennoren.plugins.securityapp.investigations.ai.response.TermsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermsAndConsentsService {
    private static final Logger LOG = LoggerFactory.getLogger(TermsAndConsentsService.class);
    static final String TERMS = "terms";
    static final String CONSENTS = "consents";
    public static final String TERMS_RETRIEVAL_ERROR_MSG = "Could not retrieve terms for AI summary generation";
    public static final String CONSENTS_RETRIEVAL_ERROR_MSG = "Could not retrieve user's consents for AI summary generation";

    private final ObjectMapper objectMapper;
    private final AIProxyClient aiProxyClient;

    @Inject
    public TermsAndConsentsService(final ObjectMapper objectMapper,
                                   final AIProxyClient aiProxyClient) {
        this.objectMapper = objectMapper;
        this.aiProxyClient = aiProxyClient;
    }

    /**
     * Puts an empty request to consents/{userName}/{version} and returns the proxy's status code;
     * for example, user u1 and version 2 give "consents/u1/2". Any exception is logged and
     * reported as 500 instead of being thrown.
     */
    public int addConsent(String userName, String version) {
        try {
            return aiProxyClient.putEmptyRequest(CONSENTS + "/" + userName + "/" + version);
        } catch (Exception ex) {
            LOG.error("Exception while adding consent via AI proxy", ex);
            return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
        }
    }

    public ConsentsListResponse consents(String userName) {
        try {
            String response = aiProxyClient.getRequest(CONSENTS + "/" + userName, CONSENTS_RETRIEVAL_ERROR_MSG);
            // A body that cannot be decoded yields an empty consent list rather than an error, so
            // callers see no consents instead of a failure.
            return parseResponse(response, ConsentsListResponse.class).orElse(new ConsentsListResponse(List.of()));
        } catch (IOException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
            throw new NotFoundException(CONSENTS_RETRIEVAL_ERROR_MSG, e);
        }
    }

    public TermsResponse terms() {
        try {
            String response = aiProxyClient.getRequest(TERMS, TERMS_RETRIEVAL_ERROR_MSG);
            // Unlike consents, a body that cannot be decoded gets no default here. It raises a
            // NotFoundException with no cause attached, because parseResponse only logs the
            // decoding error.
            return parseResponse(response, TermsResponse.class)
                    .orElseThrow(() -> new NotFoundException(TERMS_RETRIEVAL_ERROR_MSG));
        } catch (IOException e) {
            LOG.error("Call failed: " + e.getMessage(), e);
            throw new NotFoundException(TERMS_RETRIEVAL_ERROR_MSG, e);
        }
    }

    private <T> Optional<T> parseResponse(String response, Class<T> clazz) {
        try {
            return Optional.of(objectMapper.readValue(response, clazz));
        } catch (JacksonException e) {
            LOG.error("Could not decode response: " + e.getMessage(), e);
            return Optional.empty();
        }
    }
}
