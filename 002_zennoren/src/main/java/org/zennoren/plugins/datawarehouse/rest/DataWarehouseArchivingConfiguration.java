/*
 * Immutable AutoValue value holding one stream's data warehouse archiving settings, stored as a
 * Mongo entity and read from JSON through its builder. The key constants feed ENTITY_ATTRIBUTES
 * and ENTITY_DEFAULTS, which describe how lists of these entries are shown, searched and sorted by
 * default. Instances come from builder(), which starts with enabled set to false, or from Jackson
 * through Builder.create. They are changed by copying through toBuilder.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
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

@JsonAutoDetect
@JsonDeserialize(builder = DataWarehouseArchivingConfiguration.Builder.class)
@AutoValue
public abstract class DataWarehouseArchivingConfiguration implements MongoEntity {
    public static final String ID = "id";
    /**
     * The Java name and the stored key differ: lastKnownStreamTitle is read and written under
     * archive_name, which is also the default sort field.
     */
    public static final String LAST_KNOWN_STREAM_TITLE = "archive_name";
    public static final String ENABLED = "enabled";
    public static final String STREAM_ID = "stream_id";
    public static final String RETENTION_TIME = "retention_time";

    public static final String DEFAULT_SORT_FIELD = LAST_KNOWN_STREAM_TITLE;

    /**
     * Only id, archive_name, stream_id and enabled are listed; retention_time has no attribute
     * entry, and id is hidden, not searchable and not sortable.
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            EntityAttribute.builder()
                    .id(ID)
                    .title(ID)
                    .type(SearchQueryField.Type.STRING)
                    .hidden(true)
                    .searchable(false)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(LAST_KNOWN_STREAM_TITLE)
                    .title("Initial stream title")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(true)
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
    /**
     * The default list order is ascending by archive_name.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.ASC))
            .build();

    @Override
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(ID)
    public abstract String id();

    @JsonProperty(LAST_KNOWN_STREAM_TITLE)
    public abstract String lastKnownStreamTitle();

    @JsonProperty(ENABLED)
    public abstract boolean enabled();

    @JsonProperty(STREAM_ID)
    public abstract String streamId();

    /**
     * Nullable, so an entry may carry no retention time at all.
     */
    @Nullable
    @JsonProperty(RETENTION_TIME)
    public abstract Duration retentionTime();

    /**
     * Presets enabled to false, but callers must still set the non-nullable title and stream id
     * before build(); Jackson bypasses this method and uses create directly.
     */
    public static Builder builder() {
        return Builder.create()
                .enabled(false);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public static abstract class Builder {

        /**
         * Jackson creator for the builder-based deserialization declared on the class; unlike
         * builder(), it applies no defaults.
         */
        @JsonCreator
        public static Builder create() {
            return new $AutoValue_DataWarehouseArchivingConfiguration.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(LAST_KNOWN_STREAM_TITLE)
        public abstract Builder lastKnownStreamTitle(String name);

        @JsonProperty(ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(STREAM_ID)
        public abstract Builder streamId(String streamId);

        @JsonProperty(RETENTION_TIME)
        public abstract Builder retentionTime(Duration duration);

        public abstract DataWarehouseArchivingConfiguration build();
    }
}
