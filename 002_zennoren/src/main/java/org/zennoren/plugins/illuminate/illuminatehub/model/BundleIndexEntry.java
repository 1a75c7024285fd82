/*
 * Abstract value type for one index entry, together with its builder and the entry type enum. The
 * shared key constants label each property both on the accessors used for writing and on the
 * builder setters Jackson calls while reading, so each key is defined in one place. Reading goes
 * through Builder.create and the annotated setters, then build, which requires every property.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.github.zafarkhaja.semver.Version;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

@JsonAutoDetect
@JsonDeserialize(builder = BundleIndexEntry.Builder.class)
@AutoValue
public abstract class BundleIndexEntry {
    /**
     * The keys are the snake_case JSON names, and CHECKSUM carries the value returned by
     * sha256sum.
     */
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String TITLE = "title";
    public static final String PUBLISHED_DATE = "published_date";
    public static final String SIZE_BYTES = "size_bytes";
    public static final String CHECKSUM = "checksum";
    public static final String MINIMUM_GRAYLOG_VERSION = "minimum_graylog_version";
    public static final String PRERELEASE = "prerelease";

    @JsonProperty(TYPE)
    public abstract Type type();

    @JsonProperty(VERSION)
    public abstract Version version();

    @JsonProperty(TITLE)
    public abstract String title() ;

    @JsonProperty(PUBLISHED_DATE)
    public abstract DateTime publishedDate();

    @JsonProperty(SIZE_BYTES)
    public abstract long sizeBytes();

    @JsonProperty(CHECKSUM)
    public abstract String sha256sum();

    @JsonProperty(MINIMUM_GRAYLOG_VERSION)
    public abstract List<Version> minimumGraylogVersion() ;

    @JsonProperty(PRERELEASE)
    public abstract boolean prerelease();

    /**
     * Unknown keys in the input are skipped rather than failing the read, so inputs with extra
     * keys still deserialize.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue.Builder
    public abstract static class Builder {

        @JsonCreator
        public static Builder create() {
            return new AutoValue_BundleIndexEntry.Builder();
        }

        @JsonProperty(TYPE)
        public abstract Builder type(Type type);

        @JsonProperty(VERSION)
        public abstract Builder version(Version version);

        @JsonProperty(TITLE)
        public abstract Builder title(String title);

        @JsonProperty(PUBLISHED_DATE)
        public abstract Builder publishedDate(DateTime date);

        @JsonProperty(SIZE_BYTES)
        public abstract Builder sizeBytes(long size);

        @JsonProperty(CHECKSUM)
        public abstract Builder sha256sum(String sha256sum);

        @JsonProperty(MINIMUM_GRAYLOG_VERSION)
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public abstract Builder minimumGraylogVersion(List<Version> minVersion);

        @JsonProperty(PRERELEASE)
        public abstract Builder prerelease(boolean prerelease);

        public abstract BundleIndexEntry build();

    }

    /**
     * The values the JSON type key may take, read through fromString.
     */
    public enum Type {
        STANDARD_OPERATIONS,
        CLOUD_OPERATIONS,
        STANDARD_SECURITY,
        CLOUD_SECURITY,
        OPEN;

        @JsonCreator
        public static Type fromString(String type) {
            // Matches case-insensitively by upper-casing with the root locale, so "cloud_security"
            // gives CLOUD_SECURITY whatever the default locale is. An unknown name throws
            // IllegalArgumentException and a null string throws NullPointerException.
            return Type.valueOf(type.toUpperCase(Locale.ROOT));    // NOSONAR
        }
    }

}
