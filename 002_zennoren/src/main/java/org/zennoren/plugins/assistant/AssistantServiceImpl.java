/*
 * Forwards an assistant request to the AI proxy and parses its JSON reply. The request type picks
 * the endpoint, only the payload is serialized as the body, and an empty reply is turned into an
 * exception.
 */
package org.zennoren.plugins.assistant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.RetryException;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.zennoren.plugins.aiservice.AIProxyClient;
import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;

public class AssistantServiceImpl implements AssistantService {

    private final AIProxyClient aiProxyClient;
    private final ObjectMapper objectMapper;

    @Inject
    public AssistantServiceImpl(AIProxyClient aiProxyClient, ObjectMapper objectMapper) {
        this.aiProxyClient = aiProxyClient;
        this.objectMapper = objectMapper;
    }

    @Override
    public AssistantResponse request(AssistantRequest<?> request, String username) throws IOException, ExecutionException, RetryException {

        final String url = retrieveUrlFromRequest(request);
        final Optional<String> rawResponse = aiProxyClient.postRequest(url, username, safeSerialization(request));

        // Ensure the response is not empty using orElseThrow()
        String response = rawResponse.orElseThrow(() ->
                new RuntimeException("Unable to generate response, backend service returned empty response.")
        );

        // Deserialize into AssistantResponse
        return objectMapper.readValue(response, AssistantResponse.class);
    }

    private String retrieveUrlFromRequest(AssistantRequest<?> request) {
        // Locale.ROOT keeps case folding the same under any default locale. "Widget" and "WIDGET"
        // both map to "widget_summary", and any other type fails before the proxy is called.
        return switch (request.type().toLowerCase(Locale.ROOT)) {
            case "widget" -> "widget_summary";
            default -> throw new IllegalStateException("Unexpected value: " + request.type());
        };
    }

    /**
     * Only payload() is sent, not the type. A Jackson failure is rethrown unchecked so this call
     * can sit inline as an argument to postRequest.
     */
    private byte[] safeSerialization(AssistantRequest<?> request) {
        try {
            return objectMapper.writeValueAsBytes(request.payload());
        } catch (IOException e) {
            throw new RuntimeException("Failed to serialize request: " + request, e);
        }
    }
}
