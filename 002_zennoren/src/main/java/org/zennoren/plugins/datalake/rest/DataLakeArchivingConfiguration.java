/*
 * Stored configuration that turns data lake archiving on or off for one stream, with an optional
 * retention time. Jackson reads it through the Builder, using create() as the creator and ignoring
 * unknown properties. Code that calls builder() instead gets enabled preset to false. The
 * constants name the JSON and Mongo fields, and the static attribute and default lists describe
 * how the entries appear in a paged listing.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.time.Duration;
import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.mongojack.Id;
import org.mongojack.ObjectId;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = DataLakeArchivingConfiguration.Builder.class)
public abstract class DataLakeArchivingConfiguration implements MongoEntity {
    public static final String ID = "id";
    public static final String ENABLED = "enabled";
    public static final String STREAM_ID = "stream_id";
    public static final String RETENTION_TIME = "retention_time";

    /**
     * Same value as ENABLED, so the default listing puts disabled configurations (false) first.
     */
    public static final String DEFAULT_SORT_FIELD = "enabled";


    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(ENABLED)
    public abstract boolean enabled();

    @JsonProperty(STREAM_ID)
    public abstract String streamId();

    @Nullable
    @JsonProperty(RETENTION_TIME)
    public abstract Duration retentionTime();

    /**
     * Builder.create() alone leaves enabled unset, and build() would fail. This preset marks it
     * set as false, so only streamId still has to be supplied. Deserialization calls create()
     * directly, so JSON without "enabled" fails with a missing-property error.
     */
    public static Builder builder() {
        return Builder.create()
            .enabled(false);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Builder {
        /**
         * Jackson starts here when reading JSON, then applies each known property through the
         * matching setter below.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_DataLakeArchivingConfiguration.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(STREAM_ID)
        public abstract Builder streamId(String streamId);

        @JsonProperty(RETENTION_TIME)
        public abstract Builder retentionTime(Duration retentionTime);

        public abstract DataLakeArchivingConfiguration build();
    }

    /**
     * Three columns: the hidden id, and the searchable stream id and enabled flag.
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
        EntityAttribute.builder()
            .id(ID)
            .title("id")
            .type(SearchQueryField.Type.STRING)
            .hidden(true)
            .searchable(false)
            .sortable(false)
            .build(),
        EntityAttribute.builder()
            .id(STREAM_ID)
            .title("Stream id")
            .type(SearchQueryField.Type.STRING)
            .hidden(false)
            .searchable(true)
            .build(),
        EntityAttribute.builder()
            .id(ENABLED)
            .title("Enabled")
            .type(SearchQueryField.Type.BOOLEAN)
            .hidden(false)
            .searchable(true)
            .build()
    );

    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
        .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.ASC))
        .build();
}
