/*
 * An immutable value holding a bundle file's name and raw bytes, built through an AutoValue
 * builder that Jackson also uses to read JSON with the keys file_name and data.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

/**
 * Jackson creates instances through the generated builder, whose setters are bound to the same
 * JSON keys as the getters.
 */
@JsonDeserialize(builder = AutoValue_BundleFile.Builder.class)
@AutoValue
public abstract class BundleFile {

    private static final String FILE_NAME = "file_name";
    private static final String SIZE = "size";
    private static final String DATA = "data";

    @JsonProperty(FILE_NAME)
    public abstract String fileName();

    @JsonProperty(DATA)
    public abstract byte[] data();

    public static Builder builder() {
        return new AutoValue_BundleFile.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty(FILE_NAME)
        public abstract Builder fileName(String fileName);

        @JsonProperty(DATA)
        public abstract Builder data(byte[] data);

        public abstract BundleFile build();
    }
}
