/*
 * Abstract value type for a view attached to an investigation. Jackson reads it through the
 * builder named in @JsonDeserialize, whose create() is the entry point, and writes it through the
 * annotated getters. The field-name constants tie each getter to its builder setter, so reading
 * and writing use the same JSON keys.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;
import org.zennoren.plugins.views.search.views.ViewDTO;

/**
 * A search or dashboard added to an investigation: id, title and kind.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = ViewDetails.Builder.class)
public abstract class ViewDetails {
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TYPE = "type";

    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_TYPE)
    public abstract ViewDTO.Type type();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Marked as the creator Jackson calls to get an empty builder, after which it applies id,
         * title and type and calls build().
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ViewDetails.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(ViewDTO.Type type);

        public abstract ViewDetails build();
    }
}
