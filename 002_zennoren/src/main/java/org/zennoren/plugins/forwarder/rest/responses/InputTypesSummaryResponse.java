/*
 * Wraps a map whose keys and values are both strings, exposed under the JSON key types.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

@JsonAutoDetect
@AutoValue
public abstract class InputTypesSummaryResponse {

    /**
     * The same constant serves both the accessor and the creator parameter, so reading and writing
     * use one key.
     */
    private static final String TYPES = "types";

    @JsonProperty(TYPES)
    public abstract Map<String, String> types();

    @JsonCreator
    public static InputTypesSummaryResponse create(@JsonProperty(TYPES) Map<String, String> types) {
        return new AutoValue_InputTypesSummaryResponse(types);
    }
}
