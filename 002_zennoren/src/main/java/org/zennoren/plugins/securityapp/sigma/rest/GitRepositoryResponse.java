/*
 * Maps a stored GitRepository to the JSON that the repository endpoints return. It exposes whether
 * an access token is set instead of the token itself, and counts the entries of type file.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.sigma.git.GitRepository;

/**
 * A repository as the repository list shows it. The access token is never returned; only whether
 * one is set.
 */
public record GitRepositoryResponse(@JsonProperty("id") String id,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("uri") String uri,
                                    @JsonProperty("branch") String branch,
                                    @JsonProperty("directories") List<String> directories,
                                    @JsonProperty("has_access_token") boolean hasAccessToken,
                                    @JsonProperty("file_count") long fileCount) {
    public static GitRepositoryResponse fromRepository(GitRepository repository) {
        // hasAccessToken is true only when a token object exists and reports isSet, so an unset
        // token reads as false. fileCount counts only entries whose type is "file"; for example, 2
        // directories and 3 files give 3.
        return new GitRepositoryResponse(repository.id(), repository.name(), repository.uri(), repository.branch(),
                repository.directories(), repository.accessToken() != null && repository.accessToken().isSet(),
                repository.files().stream().filter(file -> file.type().equals("file")).count());
    }
}
