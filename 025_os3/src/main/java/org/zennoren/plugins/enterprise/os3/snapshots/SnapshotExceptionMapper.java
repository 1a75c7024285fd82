/*
 * Turns OpenSearch client exceptions from snapshot operations into `ElasticsearchException` with a
 * readable message. It follows the server error's `causedBy` chain to the deepest cause and
 * formats that cause's type and reason. For known types the reason is replaced with fixed guidance
 * text. When no server error cause can be parsed, it falls back to the root cause message of the
 * Java exception chain.
 */
package org.zennoren.plugins.enterprise.os3.snapshots;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.zennoren.storage.exceptions.ParsedOpenSearchException;
import org.graylog2.indexer.ElasticsearchException;
import org.opensearch.client.opensearch._types.ErrorCause;
import org.opensearch.client.opensearch._types.OpenSearchException;

public class SnapshotExceptionMapper {
    /**
     * Maps a server error type to the replacement reason text; types not listed here keep the
     * reason the server sent.
     */
    private static final Map<String, String> errorMessageMappings = Map.of(
            "no_such_bucket_exception", "The specified bucket does not exist. Please create a S3 bucket for this repository."
    );

    static ElasticsearchException map(OpenSearchException e) {
        return new ElasticsearchException(getErrorMessage(e), e);
    }

    @Nonnull
    static String getErrorMessage(OpenSearchException ex) {
        final var rootCauseMessage = ExceptionUtils.getRootCauseMessage(ex);
        if (ex instanceof OpenSearchException e) {
            // Example: a root cause of type `no_such_bucket_exception` produces
            // "Error[type=no_such_bucket_exception, reason=The specified bucket does not exist.
            // Please create a S3 bucket for this repository.]".
            return parseException(getRootCause(e.error())).map(SnapshotExceptionMapper::mapErrorMessage).orElse(rootCauseMessage);
        } else {
            return rootCauseMessage;
        }
    }

    /**
     * Recurses once per link in the `causedBy` chain and returns the last cause, the one with no
     * further cause.
     */
    private static ErrorCause getRootCause(ErrorCause e) {
        if (e.causedBy() != null) {
            return getRootCause(e.causedBy());
        } else {
            return e;
        }
    }

    /**
     * Example: an unmapped type `x` with reason `y` yields "Error[type=x, reason=y]".
     */
    static String mapErrorMessage(ParsedOpenSearchException parsedException) {
        String value = errorMessageMappings.get(parsedException.type());
        if (value == null) {
            return formatErrorMessage(parsedException.type(), parsedException.reason());
        } else {
            return formatErrorMessage(parsedException.type(), value);
        }
    }

    private static String formatErrorMessage(String type, String reason) {
        return "Error[type=%s, reason=%s]".formatted(type, reason);
    }

    static Optional<ParsedOpenSearchException> parseException(ErrorCause error) {
        return Optional.ofNullable(error)
                .map(cause -> ParsedOpenSearchException.create(cause.type(), cause.reason()));
    }
}
