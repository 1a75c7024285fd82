/*
 * Abstract value type for the JSON reply of a PDF print call. Jackson builds it through create,
 * which hands all three properties to the concrete AutoValue_ChromeDriverPdfResponse.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.validation.constraints.NotNull;

@AutoValue
@JsonAutoDetect
public abstract class ChromeDriverPdfResponse {
    @JsonProperty
    @NotNull
    public abstract String sessionId();

    @JsonProperty
    public abstract int status();

    @JsonProperty
    @NotNull
    public abstract String value();

    @JsonCreator
    public static ChromeDriverPdfResponse create(@JsonProperty("sessionId") String sessionId, @JsonProperty("status") int status, @JsonProperty("value") String value) {
        return new AutoValue_ChromeDriverPdfResponse(sessionId, status, value);
    }
}
