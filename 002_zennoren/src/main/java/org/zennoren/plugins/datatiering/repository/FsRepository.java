package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A repository on a shared file system; the location must be listed in path.repo of every node.
 */
public record FsRepository(@JsonProperty("name") String name,
                           @JsonProperty("location") String location) implements Repository {
    public static final String TYPE = "fs";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Map<String, String> settings() {
        return Repository.settingsOf("location", location);
    }
}
