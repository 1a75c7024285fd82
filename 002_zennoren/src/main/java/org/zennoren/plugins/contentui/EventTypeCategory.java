/*
 * Defines the event type category entity as an abstract value type with a builder, plus the field
 * name constants used as its JSON and Mongo keys. Jackson builds instances through Builder:
 * builder() supplies an empty one, each annotated setter receives the matching key, unknown keys
 * are ignored, and build enforces the required fields. The accessors carry the same keys, so a
 * serialized entity reads back under the same names.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.BuildableMongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A mongo representation of an event type category: a category and sub category of events, with the
 * indicator template and summary template (or references to them) that the alerts view renders them with.
 */
@AutoValue
@JsonDeserialize(builder = EventTypeCategory.Builder.class)
public abstract class EventTypeCategory implements BuildableMongoEntity<EventTypeCategory, EventTypeCategory.Builder> {
    /**
     * Key names shared by the accessors, the builder setters and the unique index of
     * EventTypeCategoryDbService. For example, subCategory is stored as sub_category.
     */
    public static final String FLD_ID = "id";
    public static final String FLD_TITLE = "title";
    public static final String FLD_DESCRIPTION = "description";
    public static final String FLD_CATEGORY = "category";
    public static final String FLD_SUB_CATEGORY = "sub_category";
    public static final String FLD_SUMMARY_TEMPLATE = "summary_template";
    public static final String FLD_INDICATOR_TEMPLATE = "indicator_template";
    public static final String FLD_DEFAULT_INDICATOR = "default_indicator";

    @Override
    @Id
    @ObjectId
    @JsonProperty(FLD_ID)
    @Nullable
    public abstract String id();

    /**
     * Required, so build fails if it is unset.
     */
    @JsonProperty(FLD_TITLE)
    public abstract String title();

    @JsonProperty(FLD_DESCRIPTION)
    @Nullable
    public abstract String description();

    /**
     * Required, and unique together with subCategory in the collection through the index that
     * EventTypeCategoryDbService creates.
     */
    @JsonProperty(FLD_CATEGORY)
    public abstract String category();

    @JsonProperty(FLD_SUB_CATEGORY)
    public abstract String subCategory();

    /**
     * A summary text, or a reference "summaryTemplate.<templateId>" to a MessageSummaryTemplate
     */
    @JsonProperty(FLD_SUMMARY_TEMPLATE)
    @Nullable
    public abstract String summaryTemplate();

    /**
     * A reference "indicatorTemplate.<type>" to an IndicatorTemplate
     */
    @JsonProperty(FLD_INDICATOR_TEMPLATE)
    @Nullable
    public abstract String indicatorTemplate();

    @JsonProperty(FLD_DEFAULT_INDICATOR)
    @Nullable
    public abstract String defaultIndicator();

    /**
     * ignoreUnknown makes Jackson drop extra JSON keys during deserialization instead of failing
     * on them.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder implements BuildableMongoEntity.Builder<EventTypeCategory, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(FLD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FLD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FLD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FLD_CATEGORY)
        public abstract Builder category(String category);

        @JsonProperty(FLD_SUB_CATEGORY)
        public abstract Builder subCategory(String subCategory);

        @JsonProperty(FLD_SUMMARY_TEMPLATE)
        public abstract Builder summaryTemplate(String summaryTemplate);

        @JsonProperty(FLD_INDICATOR_TEMPLATE)
        public abstract Builder indicatorTemplate(String indicatorTemplate);

        @JsonProperty(FLD_DEFAULT_INDICATOR)
        public abstract Builder defaultIndicator(String defaultIndicator);

        @Override
        public abstract EventTypeCategory build();

        @JsonCreator
        public static Builder builder() {
            return new AutoValue_EventTypeCategory.Builder();
        }
    }
}
