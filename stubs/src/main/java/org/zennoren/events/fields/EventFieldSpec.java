// Stand-in for the host server's events system: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.fields;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** How an event definition fills one field of its events: the field's value type. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EventFieldSpec(@JsonProperty("data_type") FieldValueType dataType,
                             @JsonProperty("providers") java.util.List<Object> providers) {
    public EventFieldSpec {
        providers = providers == null ? java.util.List.of() : java.util.List.copyOf(providers);
    }

    public EventFieldSpec(FieldValueType dataType) {
        this(dataType, java.util.List.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private FieldValueType dataType = FieldValueType.STRING;
        private java.util.List<?> providers = java.util.List.of();

        /** The configs of the providers that fill the field, tried in order. */
        public Builder providers(java.util.List<?> providers) {
            this.providers = providers;
            return this;
        }

        public Builder dataType(FieldValueType dataType) {
            this.dataType = dataType;
            return this;
        }

        public EventFieldSpec build() {
            return new EventFieldSpec(dataType, new java.util.ArrayList<Object>(providers));
        }
    }
}
