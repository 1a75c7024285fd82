/*
 * Converts an OpenSearch exception into an ElasticsearchException with a readable message. The
 * root-cause message is parsed into a type and a reason. When parsing succeeds, the result is
 * formatted from the type and a reason, and the reason is swapped for a fixed text if the type has
 * an entry in the mapping table. When parsing fails, the raw root-cause message is kept.
 */
package org.zennoren.plugins.enterprise.os2.snapshots;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.zennoren.shaded.opensearch2.org.opensearch.OpenSearchException;
import org.zennoren.storage.exceptions.ParsedOpenSearchException;
import org.graylog2.indexer.ElasticsearchException;

public class SnapshotExceptionMapper {
    // map error types to friendly error messages
    private static final Map<String, String> errorMessageMappings = Map.of(
            "no_such_bucket_exception", "The specified bucket does not exist. Please create a S3 bucket for this repository."
    );

    static ElasticsearchException map(OpenSearchException e) {
        return new ElasticsearchException(getErrorMessage(e), e);
    }

    @Nonnull
    static String getErrorMessage(OpenSearchException e) {
        var rootCauseMessage = ExceptionUtils.getRootCauseMessage(e);
        return pareException(rootCauseMessage)
                .map(SnapshotExceptionMapper::mapErrorMessage)
                .orElse(rootCauseMessage);
    }

    static String mapErrorMessage(ParsedOpenSearchException parsedException) {

        String errorMessage = errorMessageMappings.get(parsedException.type());
        // Unmapped types keep their parsed reason, while no_such_bucket_exception becomes
        // Error[type=no_such_bucket_exception, reason=The specified bucket does not exist. ...].
        if (errorMessage == null) {
            return formatErrorMessage(parsedException.type(), parsedException.reason());
        } else {
            return formatErrorMessage(parsedException.type(), errorMessage);
        }
    }

    private static String formatErrorMessage(String type, String reason) {
        return "Error[type=%s, reason=%s]".formatted(type, reason);
    }

    /**
     * Only an IllegalArgumentException from parsing counts as unparseable; any other exception
     * propagates to the caller.
     */
    static Optional<ParsedOpenSearchException> pareException(String message) {
        try {
            return Optional.of(ParsedOpenSearchException.from(message));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}
