/*
 * Defines the five-flag failure handler settings as an abstract immutable value with fixed JSON
 * property names. create is the public factory and is also what Jackson calls to read stored JSON.
 * DEFAULT_CONFIG has every flag off.
 */
package org.zennoren.plugins.failure.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Objects;

@AutoValue
@JsonAutoDetect
public abstract class EnterpriseFailureHandlerConfig {
    public static final EnterpriseFailureHandlerConfig DEFAULT_CONFIG = create(false, false, false, false, false);

    @JsonProperty("persistIndexingFailure")
    public abstract boolean persistIndexingFailure();

    @JsonProperty("persistFailedMessage")
    public abstract boolean persistFailedMessage();

    @JsonProperty("submitProcessingFailure")
    public abstract boolean submitProcessingFailure();

    @JsonProperty("keepFailedMessageDuplicate")
    public abstract boolean keepFailedMessageDuplicate();

    @JsonProperty("persistInputFailure")
    public abstract boolean persistInputFailure();

    /**
     * Parameters are listed in a different order from the constructor, with
     * submitProcessingFailure and persistFailedMessage swapped, so each is passed on by name to
     * its correct slot. persistInputFailure is a boxed Boolean, and a null value becomes false
     * through requireNonNullElse.
     */
    @JsonCreator
    public static EnterpriseFailureHandlerConfig create(
            @JsonProperty("persistIndexingFailure") boolean persistIndexingFailure,
            @JsonProperty("submitProcessingFailure") boolean submitProcessingFailure,
            @JsonProperty("persistFailedMessage") boolean persistFailedMessage,
            @JsonProperty("keepFailedMessageDuplicate") boolean keepFailedMessageDuplicate,
            @JsonProperty("persistInputFailure") Boolean persistInputFailure) {
        return new AutoValue_EnterpriseFailureHandlerConfig(persistIndexingFailure,
                persistFailedMessage,
                submitProcessingFailure,
                keepFailedMessageDuplicate,
                Objects.requireNonNullElse(persistInputFailure, false)
        );
    }

}
