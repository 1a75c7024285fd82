/*
 * Request body for an S3 repository; toRepository copies its name, bucket and base path unchanged
 * into an S3Repository.
 */
package org.zennoren.plugins.datatiering.repository.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.S3Repository;

public record S3RepositoryRequest(@JsonProperty("name") String name,
                                  @JsonProperty("bucket") String bucket,
                                  @JsonProperty("base_path") String basePath) implements RepositoryRequest {
    @Override
    public Repository toRepository() {
        // A null basePath is passed on as is, and settingsOf later leaves it out of the settings.
        return new S3Repository(name, bucket, basePath);
    }
}
