/*
 * Names the detector configuration whose anomalies an anomaly event definition turns into events,
 * and checks that one is given. It is read from JSON through a builder that presets type to
 * anomaly-v1.
 */
package org.zennoren.plugins.securityapp.anomaly.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.rest.ValidationResult;
import org.zennoren.security.UserContext;
import org.zennoren.events.processor.EventProcessorConfig;

/**
 * Config of an anomaly detector's event definition: only the id of the detector configuration
 * whose anomalies become events.
 */
@AutoValue
@JsonTypeName(AnomalyEventProcessorConfig.TYPE_NAME)
@JsonDeserialize(builder = AnomalyEventProcessorConfig.Builder.class)
public abstract class AnomalyEventProcessorConfig implements EventProcessorConfig {
    public static final String TYPE_NAME = "anomaly-v1";

    public static final String FIELD_DETECTOR_ID = "detector_id";

    @JsonProperty(FIELD_DETECTOR_ID)
    public abstract String detectorId();

    public static Builder builder() {
        return Builder.create();
    }

    @Override
    public ValidationResult validate(UserContext userContext) {
        final ValidationResult validationResult = new ValidationResult();
        // isBlank catches both an empty id and one made only of spaces, and reports it under
        // detector_id; a null id cannot reach this point because the builder refuses it.
        if (detectorId().isBlank()) {
            validationResult.addError(FIELD_DETECTOR_ID, "Anomaly event definitions need a detector.");
        }
        return validationResult;
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Because type is preset, JSON without a type key still builds, and a type key in the
            // JSON overwrites the preset.
            return new AutoValue_AnomalyEventProcessorConfig.Builder().type(TYPE_NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty(FIELD_DETECTOR_ID)
        public abstract Builder detectorId(String detectorId);

        public abstract AnomalyEventProcessorConfig build();
    }
}
