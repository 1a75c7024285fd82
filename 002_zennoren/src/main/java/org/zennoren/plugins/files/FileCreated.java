/*
 * Upload result type whose implementation and builder are AutoValue_FileCreated. Callers get a
 * builder from builder(), set both id and fileName and call build, which fails if either is
 * missing. The JSON names id and file_name are declared here and repeated on the implementation.
 */
package org.zennoren.plugins.files;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * The answer to an upload: the stored file's id and name.
 */
@AutoValue
@JsonAutoDetect
public abstract class FileCreated {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("file_name")
    public abstract String fileName();

    public static Builder builder() {
        return new AutoValue_FileCreated.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder fileName(String fileName);

        public abstract FileCreated build();
    }
}
