/*
 * Immutable value type that Jackson reads and writes through its Builder and that MongoJack
 * stores, with id mapped to the document's _id and held as an ObjectId in the database but as a
 * String in Java. The FIELD_ constants are the JSON keys shared by each accessor and its matching
 * builder setter. A caller changes a repository by copying it with toBuilder, replacing fields and
 * building again, as the file-metadata migration does when it swaps in a rebuilt files list.
 */
package org.zennoren.plugins.securityapp.sigma.git;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.security.encryption.EncryptedValue;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored Git repository of Sigma rules ("sigma_repositories" collection): where it is cloned
 * from, which directories are checked out, its encrypted access token and its file tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = GitRepository.Builder.class)
@AutoValue
public abstract class GitRepository implements MongoEntity {
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_URI = "uri";
    public static final String FIELD_BRANCH = "branch";
    public static final String FIELD_DIRECTORIES = "directories";
    public static final String FIELD_ACCESS_TOKEN = "access_token";
    public static final String FIELD_FILES = "files";

    /**
     * Nullable so that a repository can be built without an id, as one not yet inserted would be.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    @Override
    public abstract String id();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_URI)
    public abstract String uri();

    @Nullable
    @JsonProperty(FIELD_BRANCH)
    public abstract String branch();

    @JsonProperty(FIELD_DIRECTORIES)
    public abstract List<String> directories();

    /**
     * Kept as an EncryptedValue rather than a String; null when the repository has no token.
     */
    @Nullable
    @JsonProperty(FIELD_ACCESS_TOKEN)
    public abstract EncryptedValue accessToken();

    /**
     * Each entry is a SigmaRepoFile, so directories and rule files share this one flat list and
     * are told apart by their type.
     */
    @JsonProperty(FIELD_FILES)
    public abstract List<SigmaRepoFile> files();

    /**
     * Goes through Builder.create, so builders from code and from Jackson start with the same
     * empty-list defaults.
     */
    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_URI)
        public abstract Builder uri(String uri);

        @JsonProperty(FIELD_BRANCH)
        public abstract Builder branch(String branch);

        @JsonProperty(FIELD_DIRECTORIES)
        public abstract Builder directories(List<String> directories);

        @JsonProperty(FIELD_ACCESS_TOKEN)
        public abstract Builder accessToken(EncryptedValue accessToken);

        @JsonProperty(FIELD_FILES)
        public abstract Builder files(List<SigmaRepoFile> files);

        public abstract GitRepository build();

        @JsonCreator
        public static Builder create() {
            // Presets both lists so that build() does not fail when they are never set; a later
            // setter call replaces the preset.
            return new AutoValue_GitRepository.Builder()
                    .directories(List.of())
                    .files(List.of());
        }
    }
}
