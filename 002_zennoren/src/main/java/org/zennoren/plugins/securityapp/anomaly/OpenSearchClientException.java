/*
 * Runtime exception for OpenSearch client failures that carries either a parsed ApiError or a
 * plain message with its cause.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.securityapp.anomaly.model.ApiError;

public class OpenSearchClientException extends RuntimeException {
    private final ApiError apiError;

    public OpenSearchClientException(ApiError apiError) {
        super(Objects.requireNonNull(apiError.toString(), "API Error must not be null"));
        this.apiError = apiError;
    }

    public OpenSearchClientException(String message, Throwable cause) {
        super(message, cause);
        this.apiError = null;
    }

    public Optional<ApiError> getApiError() {
        return Optional.ofNullable(this.apiError);
    }

    /**
     * Prefers the ApiError's root cause reason; without an ApiError it falls back to the message
     * given to the second constructor.
     */
    public String getErrorMessage() {
        if (this.apiError == null) {
            return getMessage();
        }

        return this.apiError.getRootCauseReason();
    }
}
