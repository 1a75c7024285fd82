/*
 * Declares the release-notes value and tells Jackson to read JSON through its Builder. create()
 * supplies a fresh builder, the @JsonProperty setters take version and release_notes, and build()
 * produces the value.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = HubReleaseNotes.Builder.class)
public abstract class HubReleaseNotes {

    @JsonProperty("version")
    public abstract String version();

    @JsonProperty("release_notes")
    public abstract String releaseNotes();

    /**
     * Presets both properties, so code that sets only one still builds. Jackson goes through
     * create() instead, which presets nothing, so JSON missing either field fails in build().
     */
    public static Builder builder() {
        return new AutoValue_HubReleaseNotes.Builder()
                .version("")
                .releaseNotes("");
    }

    @AutoValue.Builder
    public abstract static class Builder {

        @JsonProperty("version")
        public abstract Builder version(String version);

        @JsonProperty("release_notes")
        public abstract Builder releaseNotes(String releaseNotes);

        @JsonCreator
        public static Builder create() {
            return new AutoValue_HubReleaseNotes.Builder();
        }

        public abstract HubReleaseNotes build();
    }
}
