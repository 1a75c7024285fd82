/*
 * Describes a repository to clone or update, read from a JSON body through the Builder with
 * unknown fields ignored. name, uri and directories must end up set, while branch and access_token
 * may be absent or null.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import java.util.List;
import javax.annotation.Nullable;
import org.graylog2.security.encryption.EncryptedValue;

/**
 * A Git repository of Sigma rules to clone: its name, URI, branch, the directories to check out (all when empty) and an access token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = CreateUpdateRepoRequest.Builder.class)
@AutoValue
public abstract class CreateUpdateRepoRequest {
    @JsonProperty("name")
    public abstract String name();

    @JsonProperty("uri")
    public abstract String uri();

    /**
     * Nullable, so build accepts a request that names no branch.
     */
    @Nullable
    @JsonProperty("branch")
    public abstract String branch();

    @JsonProperty("directories")
    public abstract List<String> directories();

    /**
     * Nullable like branch, so a request without a token still builds. The token arrives as an
     * EncryptedValue rather than a plain string.
     */
    @Nullable
    @JsonProperty("access_token")
    public abstract EncryptedValue accessToken();

    public static Builder builder() {
        return Builder.create();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("name")
        public abstract Builder name(String name);

        @JsonProperty("uri")
        public abstract Builder uri(String uri);

        @JsonProperty("branch")
        public abstract Builder branch(String branch);

        @JsonProperty("directories")
        public abstract Builder directories(List<String> directories);

        @JsonProperty("access_token")
        public abstract Builder accessToken(EncryptedValue accessToken);

        public abstract CreateUpdateRepoRequest build();

        @JsonCreator
        public static Builder create() {
            // Directories default to an empty list, so a body without "directories" still builds.
            // name and uri have no default and must be in the body.
            return new AutoValue_CreateUpdateRepoRequest.Builder()
                    .directories(List.of());
        }
    }
}
