/*
 * Request body for a file system repository; toRepository copies its name and location unchanged
 * into an FsRepository.
 */
package org.zennoren.plugins.datatiering.repository.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.datatiering.repository.FsRepository;
import org.zennoren.plugins.datatiering.repository.Repository;

public record FsRepositoryRequest(@JsonProperty("name") String name,
                                  @JsonProperty("location") String location) implements RepositoryRequest {
    @Override
    public Repository toRepository() {
        return new FsRepository(name, location);
    }
}
