/*
 * Declares the latest-version response, with a required flag and two Optional properties, and a
 * Builder whose setters take plain values that the concrete class wraps in Optional. NON_ABSENT
 * tells Jackson to omit null and empty-Optional properties when writing, so a response built with
 * only isNewVersion serializes to just is_new_version.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Optional;

@AutoValue
@JsonAutoDetect
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public abstract class HubLatestVersionResponse {

    @JsonProperty("is_new_version")
    public abstract Boolean isNewVersion();

    @JsonProperty("version")
    public abstract Optional<String> version();

    @JsonProperty("required_gl_version")
    public abstract Optional<List<Version>> requiredGraylogVersion();

    /**
     * Returns a Builder with both Optionals empty and isNewVersion unset; build() fails until
     * isNewVersion is given.
     */
    public static Builder builder() {
        return new AutoValue_HubLatestVersionResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder isNewVersion(Boolean isNewVersion);

        public abstract Builder version(String version);

        @JsonProperty("required_gl_version")
        public abstract Builder requiredGraylogVersion(List<Version> requiredGraylogVersion);

        public abstract HubLatestVersionResponse build();
    }
}
