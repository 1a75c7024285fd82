/*
 * Holds the newest Illuminate Hub bundle version together with the server version list it
 * requires. It is written to and read from ClusterConfigService by IlluminateHubService. Jackson
 * serializes it through the getters and rebuilds it through Builder, using the snake_case keys
 * below. Both fields are nullable, so a partial record still deserializes; getLatestVersion treats
 * any null field as nothing to report.
 */
package org.zennoren.plugins.illuminate.illuminatehub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(builder = LatestIlluminateHubVersion.Builder.class)
@AutoValue
public abstract class LatestIlluminateHubVersion {

    /**
     * The same constants annotate the getters and the builder setters, so the written and read
     * JSON keys always match.
     */
    private final static String LATEST_VERSION = "latest_version";
    private final static String REQUIRED_GL_VERSION = "required_gl_version";

    @Nullable
    @JsonProperty(LATEST_VERSION)
    public abstract Version latestVersion();

    @Nullable
    @JsonProperty(REQUIRED_GL_VERSION)
    public abstract List<Version> requiredGraylogVersion();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        /**
         * Jackson starts from an empty builder, so any key absent from stored JSON leaves that
         * field null.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LatestIlluminateHubVersion.Builder();
        }

        @JsonProperty(LATEST_VERSION)
        public abstract Builder latestVersion(Version latestVersion);

        @JsonProperty(REQUIRED_GL_VERSION)
        public abstract Builder requiredGraylogVersion(List<Version> version);

        public abstract LatestIlluminateHubVersion build();
    }
}
