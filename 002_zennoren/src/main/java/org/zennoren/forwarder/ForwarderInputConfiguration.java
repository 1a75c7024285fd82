package org.zennoren.forwarder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * One input that the server tells a forwarder to run. desired_state is the state a user asked
 * for; the server leaves it out (filter "forwarderCompatFilter") for forwarders that read the
 * requested states from the response instead.
 */
@JsonAutoDetect
@JsonFilter("forwarderCompatFilter")
@AutoValue
public abstract class ForwarderInputConfiguration {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("version")
    public abstract int version();

    @JsonProperty("configuration")
    public abstract Map<String, Object> configuration();

    @JsonProperty("desired_state")
    @Nullable
    public abstract String desiredState();

    @JsonCreator
    public static ForwarderInputConfiguration create(@JsonProperty("id") String id,
                                                     @JsonProperty("title") String title,
                                                     @JsonProperty("type") String type,
                                                     @JsonProperty("version") int version,
                                                     @JsonProperty("configuration") Map<String, Object> configuration,
                                                     @JsonProperty("desired_state") @Nullable String desiredState) {
        return new AutoValue_ForwarderInputConfiguration(id, title, type, version, configuration, desiredState);
    }
}
