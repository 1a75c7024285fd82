/*
 * Immutable request body describing an indicator template. Its type, title and indicator are
 * required, while a description, a default indicator and seven lists named after colors (info,
 * primary, success, warning, danger, default, gray) may be absent. Jackson builds it through the
 * AutoValue builder and ignores unknown properties, and hasColor reports whether any of the seven
 * lists holds an entry.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

@JsonDeserialize(builder = IndicatorTemplateRequest.Builder.class)
@AutoValue
public abstract class IndicatorTemplateRequest {

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("title")
        public abstract Builder title(String title);

        @JsonProperty("description")
        public abstract Builder description(String description);

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("info")
        public abstract Builder info(List<String> info);

        @JsonProperty("primary")
        public abstract Builder primary(List<String> primary);

        @JsonProperty("success")
        public abstract Builder success(List<String> success);

        @JsonProperty("warning")
        public abstract Builder warning(List<String> warning);

        @JsonProperty("danger")
        public abstract Builder danger(List<String> danger);

        /**
         * The JSON key default maps to defaultColor because default is a Java keyword.
         */
        @JsonProperty("default")
        public abstract Builder defaultColor(List<String> defaultColor);

        @JsonProperty("gray")
        public abstract Builder gray(List<String> gray);

        @JsonProperty("indicator")
        public abstract Builder indicator(String indicator);

        @JsonProperty("default_indicator")
        public abstract Builder defaultIndicator(String defaultIndicator);

        public abstract IndicatorTemplateRequest build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_IndicatorTemplateRequest.Builder();
        }
    }

    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    @Nullable
    public abstract String description();

    @JsonProperty("info")
    @Nullable
    public abstract List<String> info();

    @JsonProperty("primary")
    @Nullable
    public abstract List<String> primary();

    @JsonProperty("success")
    @Nullable
    public abstract List<String> success();

    @JsonProperty("warning")
    @Nullable
    public abstract List<String> warning();

    @JsonProperty("danger")
    @Nullable
    public abstract List<String> danger();

    @JsonProperty("default")
    @Nullable
    public abstract List<String> defaultColor();

    @JsonProperty("gray")
    @Nullable
    public abstract List<String> gray();

    @JsonProperty("indicator")
    public abstract String indicator();

    @JsonProperty("default_indicator")
    @Nullable
    public abstract String defaultIndicator();

    /**
     * Null and empty lists both count as having no color. For example, info null, primary empty
     * and gray ["x"] returns true, while all seven null or empty returns false.
     */
    public boolean hasColor() {
        return CollectionUtils.isNotEmpty(info()) ||
                CollectionUtils.isNotEmpty(primary()) ||
                CollectionUtils.isNotEmpty(success()) ||
                CollectionUtils.isNotEmpty(warning()) ||
                CollectionUtils.isNotEmpty(danger()) ||
                CollectionUtils.isNotEmpty(defaultColor()) ||
                CollectionUtils.isNotEmpty(gray());
    }
}
