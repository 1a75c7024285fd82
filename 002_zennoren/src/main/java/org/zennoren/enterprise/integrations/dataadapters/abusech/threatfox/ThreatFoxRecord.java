/*
 * Holds one parsed feed entry as an immutable value made through its builder. The snake_case JSON
 * names set how the record is written into lookup storage and how doGet converts stored values
 * back into a record and into the result map. Every field is required at build time except
 * lastSeenUtc.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@AutoValue
@JsonAutoDetect
@JsonTypeName("ThreatFoxRecord")
@JsonDeserialize(builder = AutoValue_ThreatFoxRecord.Builder.class)
public abstract class ThreatFoxRecord {

    public static Builder builder() {
        return new AutoValue_ThreatFoxRecord.Builder();
    }

    @JsonProperty("first_seen_utc")
    public abstract DateTime firstSeenUtc();

    @JsonProperty("ioc_id")
    public abstract String iocId();

    @JsonProperty("ioc_value")
    public abstract String iocValue();

    @JsonProperty("ioc_type")
    public abstract String iocType();

    @JsonProperty("threat_type")
    public abstract String threatType();

    @JsonProperty("fk_malware")
    public abstract String fkMalware();

    /**
     * Comma-separated aliases from the feed, split into a list by the adapter's parseLine.
     */
    @JsonProperty("malware_alias")
    public abstract List<String> malwareAlias();

    @JsonProperty("malware_printable")
    public abstract String malwarePrintable();

    /**
     * Null when the feed line has no last-seen time; it is the only nullable field, so build()
     * accepts it unset.
     */
    @Nullable
    @JsonProperty("last_seen_utc")
    public abstract DateTime lastSeenUtc();

    /**
     * Parsed from text with Integer.parseInt when the record is built from a CSV line.
     */
    @JsonProperty("confidence_level")
    public abstract int confidenceLevel();

    @JsonProperty("reference")
    public abstract String reference();

    /**
     * Comma-separated tags from the feed, split into a list the same way as the aliases.
     */
    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("anonymous")
    public abstract boolean anonymous();

    @JsonProperty("reporter")
    public abstract String reporter();

    /**
     * Used both by the CSV parser and by Jackson deserialization, so setter names must keep the
     * same JSON property names as the accessors.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("first_seen_utc")
        public abstract Builder firstSeenUtc(DateTime firstSeenUtc);

        @JsonProperty("ioc_id")
        public abstract Builder iocId(String iocId);

        @JsonProperty("ioc_value")
        public abstract Builder iocValue(String iocValue);

        @JsonProperty("ioc_type")
        public abstract Builder iocType(String iocType);

        @JsonProperty("threat_type")
        public abstract Builder threatType(String threatType);

        @JsonProperty("fk_malware")
        public abstract Builder fkMalware(String fkMalware);

        @JsonProperty("malware_alias")
        public abstract Builder malwareAlias(List<String> malwareAlias);

        @JsonProperty("malware_printable")
        public abstract Builder malwarePrintable(String malwarePrintable);

        @JsonProperty("last_seen_utc")
        public abstract Builder lastSeenUtc(@Nullable DateTime lastSeenUtc);

        @JsonProperty("confidence_level")
        public abstract Builder confidenceLevel(int confidenceLevel);

        @JsonProperty("reference")
        public abstract Builder reference(String reference);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("anonymous")
        public abstract Builder anonymous(boolean anonymous);

        @JsonProperty("reporter")
        public abstract Builder reporter(String reporter);

        /**
         * Fails if any required field other than lastSeenUtc was not set.
         */
        public abstract ThreatFoxRecord build();
    }
}
