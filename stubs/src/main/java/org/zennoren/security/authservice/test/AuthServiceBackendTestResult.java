// Stand-in for the host server's auth service test result: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.test;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public record AuthServiceBackendTestResult(@JsonProperty("success") boolean isSuccess,
                                           @JsonProperty("message") String message,
                                           @JsonProperty("errors") List<String> errors,
                                           @JsonProperty("result") Map<String, Object> result) {
    public static AuthServiceBackendTestResult createSuccess(String message) {
        return new AuthServiceBackendTestResult(true, message, List.of(), Map.of());
    }

    public static AuthServiceBackendTestResult createSuccess(String message, Map<String, Object> result) {
        return new AuthServiceBackendTestResult(true, message, List.of(), result);
    }

    public static AuthServiceBackendTestResult createFailure(String message) {
        return new AuthServiceBackendTestResult(false, message, List.of(), Map.of());
    }

    public static AuthServiceBackendTestResult createFailure(String message, List<String> errors) {
        return new AuthServiceBackendTestResult(false, message, errors, Map.of());
    }
}
