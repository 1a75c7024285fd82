/*
 * Immutable AutoValue value for a note: id, creation time, author and content, read from and
 * written to JSON under snake_case keys through the generated builder.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;

import org.graylog2.security.html.HTMLSanitizerConverter;
import org.joda.time.DateTime;

@JsonDeserialize(builder = NoteDetails.Builder.class)
@AutoValue
public abstract class NoteDetails {

    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("created_at")
    public abstract DateTime createdAt();

    @JsonProperty("created_by")
    public abstract String createdBy();

    /**
     * Only outgoing JSON passes through HTMLSanitizerConverter. A value read in through the
     * builder is kept as received, so content() itself may still hold unsanitized HTML.
     */
    @JsonProperty("content")
    @JsonSerialize(converter = HTMLSanitizerConverter.class)
    public abstract String content();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {

        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty("created_at")
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty("created_by")
        public abstract Builder createdBy(String createdBy);

        @JsonProperty("content")
        public abstract Builder content(String content);

        /**
         * Jackson calls this to obtain an empty builder and then applies the annotated setters,
         * skipping unknown keys. None of the four properties is nullable, so build() fails when
         * any of them was never set.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_NoteDetails.Builder();
        }

        public abstract NoteDetails build();
    }
}
