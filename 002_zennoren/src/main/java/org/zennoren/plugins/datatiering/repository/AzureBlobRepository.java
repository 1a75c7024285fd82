/*
 * Describes an Azure Blob Storage snapshot repository and turns its container and base path into
 * repository settings, leaving out either one when it is null.
 */
package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A repository in an Azure Blob Storage container, under the base path.
 */
public record AzureBlobRepository(@JsonProperty("name") String name,
                   @JsonProperty("container") String container,
                   @JsonProperty("base_path") String basePath) implements Repository {
    public static final String TYPE = "azure";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Map<String, String> settings() {
        // The keys come out in the order container, then base_path.
        return Repository.settingsOf("container", container, "base_path", basePath);
    }
}
