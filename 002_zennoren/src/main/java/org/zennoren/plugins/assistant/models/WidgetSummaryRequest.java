/*
 * Abstract value type for a widget summary request sent to the assistant, implemented by
 * AutoValue_WidgetSummaryRequest. Jackson reads it through the Builder: create() is the JSON
 * creator, the id, type and payload setters receive the JSON properties, and build() produces the
 * instance. TYPE_NAME serves both as the JSON type name and as the default type value.
 */
package org.zennoren.plugins.assistant.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

@AutoValue
@JsonTypeName(WidgetSummaryRequest.TYPE_NAME)
@JsonDeserialize(builder = WidgetSummaryRequest.Builder.class)
public abstract class WidgetSummaryRequest implements AssistantRequest<WidgetSummaryRequestPayload> {
    static final String TYPE_NAME = "widget";

    @Override
    @JsonProperty
    public abstract Optional<String> id();

    @Override
    @JsonProperty
    public abstract String type();

    @Override
    @JsonProperty
    public abstract WidgetSummaryRequestPayload payload();

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * type is preset to TYPE_NAME, so JSON without a "type" property still builds; a "type"
         * property in the JSON replaces it through type(String).
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_WidgetSummaryRequest.Builder()
                    .type(TYPE_NAME);
        }

        @JsonProperty
        public abstract Builder id(@Nullable String id);

        @JsonProperty
        public abstract Builder type(String type);

        @JsonProperty
        public abstract Builder payload(WidgetSummaryRequestPayload payload);

        public abstract WidgetSummaryRequest build();
    }
}
