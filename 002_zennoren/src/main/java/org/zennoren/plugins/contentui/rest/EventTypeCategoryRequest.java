/*
 * Describes an event-type category request that Jackson reads from JSON through the nested Builder
 * instead of a constructor. Jackson calls the @JsonCreator factory to get an empty builder and
 * feeds each JSON field to the setter with the matching @JsonProperty name. It skips unknown
 * fields, then calls build() to get the immutable value.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
@JsonDeserialize(builder = EventTypeCategoryRequest.Builder.class)
public abstract class EventTypeCategoryRequest {
    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("category")
    public abstract String category();

    @JsonProperty("sub_category")
    public abstract String subCategory();

    @JsonProperty("summary_template")
    @Nullable
    public abstract String summaryTemplate();

    @JsonProperty("indicator_template")
    @Nullable
    public abstract String indicatorTemplate();

    @JsonProperty("default_indicator")
    @Nullable
    public abstract String defaultIndicator();

    /**
     * ignoreUnknown lets extra JSON fields pass without failing deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("title")
        public abstract Builder title(String name);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty("category")
        public abstract Builder category(String category);

        @JsonProperty("sub_category")
        public abstract Builder subCategory(String subCategory);

        @JsonProperty("summary_template")
        public abstract Builder summaryTemplate(String summaryTemplate);

        @JsonProperty("indicator_template")
        public abstract Builder indicatorTemplate(String indicatorTemplate);

        @JsonProperty("default_indicator")
        public abstract Builder defaultIndicator(String defaultIndicator);

        /**
         * Jackson's builder support calls this method under its default name, build.
         */
        public abstract EventTypeCategoryRequest build();

        /**
         * Lets Jackson obtain an empty builder by returning the
         * AutoValue_EventTypeCategoryRequest.Builder implementation.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_EventTypeCategoryRequest.Builder();
        }
    }
}
