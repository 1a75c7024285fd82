/*
 * Carries a failed OpenSearch client call as an unchecked exception. It holds either a structured
 * `ApiError` or only a message, with an optional cause.
 */
package org.zennoren.plugins.securityapp.anomaly;

import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.securityapp.anomaly.model.ApiError;

public class OpenSearchClientException extends RuntimeException
{
  private final ApiError apiError;

  public OpenSearchClientException(ApiError apiError)
  {
    // Uses the error's `toString` as the exception message.
    super(Objects.requireNonNull(apiError.toString(), "API Error must not be null"));
    this.apiError = apiError;
  }

  public OpenSearchClientException(String message)
  {
    super(message);
    this.apiError = null;
  }

  public OpenSearchClientException(String message, Throwable cause)
  {
    super(message, cause);
    this.apiError = null;
  }

  /**
   * Empty when the exception was built from a message alone.
   */
  public Optional<ApiError> getApiError()
  {
    return Optional.ofNullable(apiError);
  }
}
