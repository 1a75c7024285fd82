/*
 * Immutable MongoDB record of one assistant exchange: who asked, when, the request and the
 * response. Jackson builds instances through the nested Builder. The field-name constants used in
 * queries must match the JSON property names declared here.
 */
package org.zennoren.plugins.assistant.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.util.Date;

import org.zennoren.plugins.assistant.models.AssistantRequest;
import org.zennoren.plugins.assistant.models.AssistantResponse;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonAutoDetect
@JsonDeserialize(builder = AssistantHistoryDTO.Builder.class)
@AutoValue
public abstract class AssistantHistoryDTO implements MongoEntity {
    private static final String FIELD_ID = "id";
    public static final String FIELD_USERNAME = "username";

    /**
     * Must equal the implicit JSON name of timestamp(), which has no explicit property name.
     * Otherwise queries and the sort on this field would match nothing.
     */
    public static final String FIELD_TIMESTAMP = "timestamp";

    /**
     * Nullable because records built for saving carry no id. It is mapped as an ObjectId.
     */
    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_USERNAME)
    public abstract String username();

    @JsonProperty
    public abstract Date timestamp();

    @JsonProperty
    public abstract AssistantRequest<?> request();


    @JsonProperty
    public abstract AssistantResponse response();

    public static Builder builder() {
        return Builder.builder();
    }

    public abstract Builder toBuilder(); // needed for mutating parts of the entity


    @AutoValue.Builder
    public abstract static class Builder {
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_USERNAME)
        public abstract Builder username(String username);

        @JsonProperty
        public abstract Builder timestamp(Date timestamp);

        @JsonProperty
        public abstract Builder request(AssistantRequest<?> request);

        @JsonProperty
        public abstract Builder response(AssistantResponse response);

        public abstract AssistantHistoryDTO build();

        /**
         * Jackson calls this factory to get an empty builder when reading a document, then applies
         * each property through the annotated setters.
         */
        @JsonCreator
        public static AssistantHistoryDTO.Builder builder() {
            return new AutoValue_AssistantHistoryDTO.Builder();
        }
    }
}
