package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.common.model.Priority;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * API view of a priority, including whether it is the default. The FIELD_* names are shared with
 * the sort options of PriorityResource.
 */
@JsonDeserialize(builder = PriorityResponse.Builder.class)
@AutoValue
public abstract class PriorityResponse {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TEXT = "text";
    /**
     * This is the default sort field for the priority list, so renaming it changes the API's
     * default ordering.
     */
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_DEFAULT = "default";

    /**
     * mongojack maps this property to the document's _id and stores it as an ObjectId. It may be
     * null.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_TEXT)
    public abstract String text();

    @JsonProperty(FIELD_PRIORITY)
    public abstract int priority();

    @JsonProperty(FIELD_DEFAULT)
    public abstract boolean isDefault();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_TEXT)
        public abstract Builder text(String text);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(int priority);

        @JsonProperty(FIELD_DEFAULT)
        public abstract Builder isDefault(boolean isDefault);

        public abstract PriorityResponse build();

        @JsonCreator
        public static Builder create() {
            return new AutoValue_PriorityResponse.Builder();
        }

        /**
         * Copies id, text and priority but not isDefault. The caller must set isDefault before
         * build(), or AutoValue throws IllegalStateException for the missing property.
         */
        public static Builder fromPriority(Priority priority) {
            return PriorityResponse.builder()
                    .id(priority.id())
                    .text(priority.text())
                    .priority(priority.priority());
        }
    }
}
