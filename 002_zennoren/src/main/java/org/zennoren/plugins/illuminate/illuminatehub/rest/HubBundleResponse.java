/*
 * Declares the bundle entry's read-only properties with their JSON names, plus the fluent Builder
 * that constructs it. AutoValue_HubBundleResponse supplies the concrete class. @JsonAutoDetect and
 * the @JsonProperty names drive serialization.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.joda.time.DateTime;

@AutoValue
@JsonAutoDetect
public abstract class HubBundleResponse {

    @JsonProperty("version")
    public abstract String version();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("published_date")
    public abstract DateTime publishedDate();

    @JsonProperty("size_bytes")
    public abstract Long sizeBytes();

    @JsonProperty("installed")
    public abstract boolean installed();

    @JsonProperty("prerelease")
    public abstract boolean prerelease();

    @JsonProperty("is_compatible")
    public abstract boolean isCompatible();

    @JsonProperty("minimum_graylog_version")
    public abstract List<String> minimumGraylogVersion();

    /**
     * Presets installed and prerelease to false, but isCompatible has no preset. Callers must set
     * it along with the five object properties, or build() throws IllegalStateException.
     */
    public static Builder builder() {
        return new AutoValue_HubBundleResponse.Builder()
                .installed(false)
                .prerelease(false);
    }

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder version(String version);

        public abstract Builder title(String title);

        public abstract Builder publishedDate(DateTime publishedDate);

        public abstract Builder sizeBytes(Long sizeBytes);

        public abstract Builder installed(boolean installed);

        public abstract Builder prerelease(boolean prerelease);

        public abstract Builder isCompatible(boolean isCompatible);

        public abstract Builder minimumGraylogVersion(List<String> minimumGraylogVersion);

        public abstract HubBundleResponse build();
    }
}
