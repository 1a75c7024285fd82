/*
 * Abstract value type for one element of the sessions list. It is read from JSON through create
 * using the keys id and capabilities, and the capabilities object is kept as a HashMap of untyped
 * values.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.HashMap;

@AutoValue
@JsonAutoDetect
public abstract class ChromeDriverSessionEntry {
    @JsonProperty
    public abstract String id();

    @JsonProperty
    public abstract HashMap<String, Object> capabilities();

    @JsonCreator
    public static ChromeDriverSessionEntry create(@JsonProperty("id") String id, @JsonProperty("capabilities") HashMap<String, Object> capabilities) {
        return new AutoValue_ChromeDriverSessionEntry(id, capabilities);
    }
}
