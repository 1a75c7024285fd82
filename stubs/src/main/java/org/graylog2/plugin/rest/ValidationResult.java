// Stand-in for the host server's validation result: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Errors per field (and context values per field) that a REST call answers with 400. */
public class ValidationResult {
    private final Map<String, List<String>> errors = new LinkedHashMap<>();
    private final Map<String, Set<?>> context = new LinkedHashMap<>();

    /** Returns this result, so that a caller can add an error and return in one step. */
    public ValidationResult addError(String fieldName, String error) {
        errors.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(error);
        return this;
    }

    public void addContext(String fieldName, Set<?> values) {
        context.put(fieldName, values);
    }

    @JsonProperty("failed")
    public boolean failed() {
        return !errors.isEmpty();
    }

    @JsonProperty("errors")
    public Map<String, List<String>> getErrors() {
        return errors;
    }

    @JsonProperty("error_context")
    public Map<String, Set<?>> getContext() {
        return context;
    }
}
