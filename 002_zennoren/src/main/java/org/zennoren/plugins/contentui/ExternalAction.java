/*
 * Describes one external action that is stored in MongoDB and exchanged as JSON: its id, action
 * id, type, title, field names and options. Jackson reads it through the builder. create() is the
 * creator, each setter takes the same key as its getter, and unknown keys are skipped. The FLD_
 * constants are those keys, so a property's getter and builder setter must name the same constant.
 * The nested Options value carries an optional url.
 */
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
 * A mongo representation of an external action that the UI offers on the listed message fields,
 * e.g. an "http-get" action that opens a URL built from the field value.
 */
@AutoValue
@JsonDeserialize(builder = ExternalAction.Builder.class)
public abstract class ExternalAction implements BuildableMongoEntity<ExternalAction, ExternalAction.Builder> {
    /**
     * These are the JSON and document keys. They mix snake case (action_id) and camel case
     * (fieldNames), so renaming a constant changes what stored documents and clients must use.
     */
    public static final String FLD_ID = "id";
    public static final String FLD_ACTION_ID = "action_id";
    public static final String FLD_TYPE = "type";
    public static final String FLD_TITLE = "title";
    public static final String FLD_FIELD_NAMES = "fieldNames";
    public static final String FLD_OPTIONS = "options";

    /**
     * The id is the document id, which mongojack keeps as an ObjectId. It is nullable, so an
     * action can be built without one.
     */
    @Override
    @Id
    @ObjectId
    @JsonProperty(FLD_ID)
    @Nullable
    public abstract String id();

    /**
     * The unique id that the UI refers to the action by
     */
    @JsonProperty(FLD_ACTION_ID)
    public abstract String actionId();

    @JsonProperty(FLD_TYPE)
    public abstract String type();

    @JsonProperty(FLD_TITLE)
    public abstract String title();

    /**
     * The message fields the action is offered on
     */
    @JsonProperty(FLD_FIELD_NAMES)
    public abstract List<String> fieldNames();

    @JsonProperty(FLD_OPTIONS)
    public abstract Options options();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Ignoring unknown keys lets documents or requests with extra fields deserialize instead of
     * failing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public static abstract class Builder implements BuildableMongoEntity.Builder<ExternalAction, Builder> {
        @Override
        @Id
        @ObjectId
        @JsonProperty(FLD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FLD_ACTION_ID)
        public abstract Builder actionId(String actionId);

        @JsonProperty(FLD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FLD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FLD_FIELD_NAMES)
        public abstract Builder fieldNames(List<String> fieldNames);

        @JsonProperty(FLD_OPTIONS)
        public abstract Builder options(Options options);

        @Override
        public abstract ExternalAction build();

        /**
         * Jackson calls this to get an empty builder before it applies the keys it finds.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ExternalAction.Builder();
        }
    }

    /**
     * Options of the action; for "http-get" the URL to call.
     */
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Options {
        @JsonProperty("url")
        @Nullable
        public abstract String url();

        /**
         * The url may be null, which gives an Options with no url.
         */
        @JsonCreator
        public static Options create(@JsonProperty("url") String url) {
            return new AutoValue_ExternalAction_Options(url);
        }
    }
}
