/*
 * Defines an immutable URLhaus feed row whose getters and builder setters carry the same JSON
 * names. Jackson therefore writes a record under those names and rebuilds it through the builder
 * named in JsonDeserialize rather than through a constructor.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.joda.time.DateTime;

/**
 * One row of the URLhaus feed, stored as the data of a lookup row and read back through Jackson in
 * doGet under these property names.
 */
@AutoValue
@JsonAutoDetect
@JsonTypeName("URLhausRecord")
@JsonDeserialize(builder = AutoValue_URLhausRecord.Builder.class)
public abstract class URLhausRecord {

    /**
     * Entry point for building a record by hand; Jackson reaches the same builder class on its own
     * when it deserializes a record.
     */
    public static Builder builder() {
        return new AutoValue_URLhausRecord.Builder();
    }

    @JsonProperty("date_added")
    public abstract DateTime dateAdded();

    @JsonProperty("url_status")
    public abstract String urlStatus();

    @JsonProperty("threat_type")
    public abstract String threatType();

    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("url")
    public abstract String url();

    @JsonProperty("urlhaus_link")
    public abstract String urlhausLink();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonProperty("date_added")
        public abstract Builder dateAdded(DateTime dateAdded);

        @JsonProperty("url_status")
        public abstract Builder urlStatus(String urlStatus);

        @JsonProperty("threat_type")
        public abstract Builder threatType(String threatType);

        @JsonProperty("tags")
        public abstract Builder tags(List<String> tags);

        @JsonProperty("url")
        public abstract Builder url(String url);

        @JsonProperty("urlhaus_link")
        public abstract Builder urlhausLink(String urlhausLink);

        /**
         * None of the six properties is marked nullable, so build throws IllegalStateException
         * when any of them was not set. A JSON row that lacks, for example, tags therefore fails
         * to deserialize.
         */
        public abstract URLhausRecord build();
    }
}
