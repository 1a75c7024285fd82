/*
 * Abstract value type for the sessions listing reply. create maps the JSON keys sessionId, status
 * and value to the concrete subclass, and value becomes a list of ChromeDriverSessionEntry
 * objects, each built by that type's own create.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

@AutoValue
@JsonAutoDetect
public abstract class ChromeDriverSessionsResponse {
    @JsonProperty
    @Nullable
    public abstract String sessionId();

    @JsonProperty
    public abstract int status();

    @JsonProperty
    @NotNull
    public abstract List<ChromeDriverSessionEntry> value();

    @JsonCreator
    public static ChromeDriverSessionsResponse create(@JsonProperty("sessionId") String sessionId, @JsonProperty("status") int status, @JsonProperty("value") List<ChromeDriverSessionEntry> value) {
        return new AutoValue_ChromeDriverSessionsResponse(sessionId, status, value);
    }
}
