package org.zennoren.plugins.files;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * The file settings that the web interface needs before an upload: the largest file in bytes.
 */
@AutoValue
@JsonAutoDetect
public abstract class FilesConfigResponse {
    @JsonProperty("max_file_size")
    public abstract long maxFileSize();

    public static FilesConfigResponse create(long maxFileSize) {
        return new AutoValue_FilesConfigResponse(maxFileSize);
    }
}
