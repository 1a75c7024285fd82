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
 * A mongo representation of a message summary template that will be shown when a search event is rendered
 * with a limited amount of info in the alerts view
 */
@AutoValue
@JsonDeserialize(builder = MessageSummaryTemplate.Builder.class)
public abstract class MessageSummaryTemplate implements BuildableMongoEntity<MessageSummaryTemplate, MessageSummaryTemplate.Builder> {
    /**
     * "id" is the Mongo document id. template_id is a separate identifier that references use as
     * "summaryTemplate.<templateId>".
     */
    public static final String FLD_MONGO_ID = "id";
    public static final String FLD_TEMPLATE_ID = "template_id";
    public static final String FLD_SUMMARY = "summary";
    public static final String FLD_TITLE = "title";
    public static final String FLD_DESCRIPTION = "description";


    /**
     * The id may be null before the entity has one. It is mapped to a Mongo ObjectId.
     */
    @Override
    @Id
    @ObjectId
    @JsonProperty(FLD_MONGO_ID)
    @Nullable
    public abstract String id();

    /**
     * A unique identifier for this template that can be referenced by other types of entities
     */
    @JsonProperty(FLD_TEMPLATE_ID)
    public abstract String templateId();

    /**
     * The summary template that will be rendered in the alerts view search event item.
     */
    @JsonProperty(FLD_SUMMARY)
    public abstract String summary();

    /**
     * The summary type title
     */
    @JsonProperty(FLD_TITLE)
    public abstract String title();

    /**
     * A general description on what the template summary represents
     */
    @JsonProperty(FLD_DESCRIPTION)
    @Nullable
    public abstract String description();


    /**
     * Unknown JSON properties are ignored, so extra stored fields do not make reading fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder implements BuildableMongoEntity.Builder<MessageSummaryTemplate, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(FLD_MONGO_ID)
        public abstract Builder id(String id);

        @JsonProperty(FLD_TEMPLATE_ID)
        public abstract Builder templateId(String templateId);

        @JsonProperty(FLD_SUMMARY)
        public abstract Builder summary(String summary);

        @JsonProperty(FLD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FLD_DESCRIPTION)
        public abstract Builder description(String description);

        @Override
        public abstract MessageSummaryTemplate build();

        /**
         * Jackson builds instances through this factory. The non-nullable templateId, summary and
         * title must be set before build().
         */
        @JsonCreator
        public static Builder builder() {
            return new AutoValue_MessageSummaryTemplate.Builder();
        }
    }
}
