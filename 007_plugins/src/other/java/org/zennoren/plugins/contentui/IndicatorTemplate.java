/*
 * Describes a template value with a type, title and indicator that are required, plus an optional
 * id, description, default indicator and several optional string lists. Jackson reads JSON into it
 * by calling the @JsonCreator builder() factory, applying each named setter, and then calling
 * build(), while writing uses the annotated accessors; both sides take their key names from the
 * shared constants.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonDeserialize(builder = IndicatorTemplate.Builder.class)
@AutoValue
public abstract class IndicatorTemplate {
    /**
     * These names are the JSON and stored-document keys used by both the accessors and the builder
     * setters, so renaming one stops existing data with the old key from mapping onto that
     * property.
     */
    public static final String FLD_ID = "id";
    public static final String FLD_TYPE = "type";
    public static final String FLD_TITLE = "title";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_INFO = "info";
    public static final String FLD_PRIMARY = "primary";
    public static final String FLD_SUCCESS = "success";
    public static final String FLD_WARNING = "warning";
    public static final String FLD_DANGER = "danger";
    /**
     * The key is "default", not "default_color", so the JSON name differs from the accessor name.
     */
    public static final String FLD_DEFAULT_COLOR = "default";
    public static final String FLD_INDICATOR = "indicator";
    public static final String FLD_DEFAULT_INDICATOR = "default_indicator";

    @Id
    @ObjectId
    @JsonProperty(FLD_ID)
    @Nullable
    public abstract String id();

    @JsonProperty(FLD_TYPE)
    public abstract String type();

    @JsonProperty(FLD_TITLE)
    public abstract String title();

    @JsonProperty(FLD_DESCRIPTION)
    @Nullable
    public abstract String description();

    @JsonProperty(FLD_INFO)
    @Nullable
    public abstract List<String> info();

    @JsonProperty(FLD_PRIMARY)
    @Nullable
    public abstract List<String> primary();

    @JsonProperty(FLD_SUCCESS)
    @Nullable
    public abstract List<String> success();

    @JsonProperty(FLD_WARNING)
    @Nullable
    public abstract List<String> warning();

    @JsonProperty(FLD_DANGER)
    @Nullable
    public abstract List<String> danger();

    @JsonProperty(FLD_DEFAULT_COLOR)
    @Nullable
    public abstract List<String> defaultColor();

    @JsonProperty(FLD_INDICATOR)
    public abstract String indicator();

    @Nullable
    @JsonProperty(FLD_DEFAULT_INDICATOR)
    public abstract String defaultIndicator();

    /**
     * Unknown JSON keys are skipped instead of failing deserialization, so documents with extra
     * fields still load.
     */
    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @Id
        @ObjectId
        @JsonProperty(FLD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FLD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FLD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FLD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FLD_INFO)
        public abstract Builder info(List<String> info);

        @JsonProperty(FLD_PRIMARY)
        public abstract Builder primary(List<String> primary);

        @JsonProperty(FLD_SUCCESS)
        public abstract Builder success(List<String> success);

        @JsonProperty(FLD_WARNING)
        public abstract Builder warning(List<String> warning);

        @JsonProperty(FLD_DANGER)
        public abstract Builder danger(List<String> danger);

        @JsonProperty(FLD_DEFAULT_COLOR)
        public abstract Builder defaultColor(List<String> defaultColors);

        @JsonProperty(FLD_INDICATOR)
        public abstract Builder indicator(String indicator);

        @JsonProperty(FLD_DEFAULT_INDICATOR)
        public abstract Builder defaultIndicator(String defaultIndicator);

        public abstract IndicatorTemplate build();

        /**
         * Jackson starts from this empty builder, so input that lacks type, title or indicator
         * fails when build() reports the missing properties.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_IndicatorTemplate.Builder();
        }

    }
}
