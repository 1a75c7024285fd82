// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.fields;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A typed value of an event field, kept as a string. */
public record FieldValue(@JsonProperty("data_type") FieldValueType dataType,
                         @JsonProperty("value") String value) {
    public static FieldValue string(String value) {
        return new FieldValue(FieldValueType.STRING, value);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private FieldValueType dataType;
        private String value;

        public Builder dataType(FieldValueType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public FieldValue build() {
            if (dataType == null || value == null) {
                throw new IllegalStateException("Missing required properties: dataType or value");
            }
            return new FieldValue(dataType, value);
        }
    }
}
