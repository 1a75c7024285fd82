/*
 * Describes a Google Cloud Storage snapshot repository and turns its bucket and base path into
 * repository settings, leaving out either one when it is null.
 */
package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A repository in a Google Cloud Storage bucket, under the base path.
 */
public record GcsRepository(@JsonProperty("name") String name,
                   @JsonProperty("bucket") String bucket,
                   @JsonProperty("base_path") String basePath) implements Repository {
    public static final String TYPE = "gcs";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Map<String, String> settings() {
        // The keys come out in the order bucket, then base_path.
        return Repository.settingsOf("bucket", bucket, "base_path", basePath);
    }
}
