/*
 * Immutable wrapper for one tag read from JSON, holding only a nullable name under the key "name",
 * which matches FIELD_NAME. Jackson fills it through the Builder and build() and skips unknown
 * keys. An object with no name key therefore still yields a Tag whose name() is null.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@JsonAutoDetect
@JsonTypeName("Tag")
@JsonDeserialize(builder = AutoValue_Tag.Builder.class)
@AutoValue
public abstract class Tag {

    public static final String FIELD_NAME = "name";

    @Nullable
    @JsonProperty("name")
    public abstract String name();

    public static Builder builder() {
        return new AutoValue_Tag.Builder();
    }

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Builder {

        @JsonProperty("name")
        public abstract Builder name(String name);

        public abstract Tag build();

    }
}
