package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A mongo representation of a indicator template type that will be shown in the alerts views
 */
@AutoValue
@JsonDeserialize(builder = IndicatorTemplate.Builder.class)
public abstract class IndicatorTemplate implements BuildableMongoEntity<IndicatorTemplate, IndicatorTemplate.Builder> {
    /**
     * These are the stored and JSON keys. IndicatorTemplateDbService indexes and queries by
     * FLD_TYPE, so renaming it changes which documents are found.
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
     * The JSON key is "default", which is a Java keyword, so the accessor is named defaultColor.
     */
    public static final String FLD_DEFAULT_COLOR = "default";
    public static final String FLD_GRAY = "gray";
    public static final String FLD_INDICATOR = "indicator";
    public static final String FLD_DEFAULT_INDICATOR = "default_indicator";

    /**
     * The id may be null before the entity has one. It is mapped to a Mongo ObjectId under the
     * JSON key "id".
     */
    @Override
    @Id
    @ObjectId
    @JsonProperty(FLD_ID)
    @Nullable
    public abstract String id();

    /**
     * The indicator template type
     */
    @JsonProperty(FLD_TYPE)
    public abstract String type();

    /**
     * The template type title
     */
    @JsonProperty(FLD_TITLE)
    public abstract String title();

    /**
     * A general description on what the indicator stands for
     */
    @JsonProperty(FLD_DESCRIPTION)
    @Nullable
    public abstract String description();

    /**
     * A list of patterns who's fields will be rendered with the info style
     */
    @JsonProperty(FLD_INFO)
    @Nullable
    public abstract List<String> info();

    /**
     * A list of patterns who's fields will be rendered with the primary style
     */
    @JsonProperty(FLD_PRIMARY)
    @Nullable
    public abstract List<String> primary();

    /**
     * A list of patterns who's fields will be rendered with the success style
     */
    @JsonProperty(FLD_SUCCESS)
    @Nullable
    public abstract List<String> success();

    /**
     * A list of patterns who's fields will be rendered with the warning style
     */
    @JsonProperty(FLD_WARNING)
    @Nullable
    public abstract List<String> warning();

    /**
     * A list of patterns who's fields will be rendered with the danger style
     */
    @JsonProperty(FLD_DANGER)
    @Nullable
    public abstract List<String> danger();

    /**
     * A list of patterns who's fields will be rendered with the default style
     */
    @JsonProperty(FLD_DEFAULT_COLOR)
    @Nullable
    public abstract List<String> defaultColor();

    /**
     * A list of patterns who's fields will be rendered with the gray style
     */
    @JsonProperty(FLD_GRAY)
    @Nullable
    public abstract List<String> gray();

    /**
     * The field key used for indicating the Indicator, this field must be provided in a search result row for the
     * graylog UI indicators to work
     */
    @JsonProperty(FLD_INDICATOR)
    public abstract String indicator();

    /**
     * The field key used for indicating the fallback value when no default indicator is set
     */
    @Nullable
    @JsonProperty(FLD_DEFAULT_INDICATOR)
    public abstract String defaultIndicator();

    /**
     * Unknown JSON properties are ignored on read, so extra stored fields do not make
     * deserialization fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder implements BuildableMongoEntity.Builder<IndicatorTemplate, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(FLD_ID)
        public abstract Builder id(String id);

        /**
         * The type is the collection's unique key. It is also the part of a reference that follows
         * "indicatorTemplate.".
         */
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
        public abstract Builder defaultColor(List<String> defaultColor);

        @JsonProperty(FLD_GRAY)
        public abstract Builder gray(List<String> gray);

        @JsonProperty(FLD_INDICATOR)
        public abstract Builder indicator(String indicator);

        @JsonProperty(FLD_DEFAULT_INDICATOR)
        public abstract Builder defaultIndicator(String defaultIndicator);

        @Override
        public abstract IndicatorTemplate build();

        /**
         * Jackson builds instances through this factory. The non-nullable type, title and
         * indicator must be set, or AutoValue's build() throws IllegalStateException.
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_IndicatorTemplate.Builder();
        }
    }
}
