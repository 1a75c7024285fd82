/*
 * Defines the stored form of an instant archiving configuration, along with the metadata used to
 * list configurations page by page. The record is both the MongoDB document and the JSON body. Its
 * key is an ObjectId held as a string. The same name constants feed the field annotations, the
 * service's queries and the attribute list. ENTITY_ATTRIBUTES and ENTITY_DEFAULTS are returned
 * with each page of results.
 */
package org.zennoren.plugins.storage.server.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.mongojack.Id;
import org.mongojack.ObjectId;

public record InstantArchivingConfiguration(
        @Id @ObjectId @JsonProperty(ID) String id,
        @JsonProperty(ARCHIVE_NAME) String archiveName,
        @JsonProperty(ENABLED) boolean enabled,
        @JsonProperty(STREAM_IDS) Set<String> streamIds,
        @Nullable @JsonProperty(RETENTION_TIME) Duration retentionTime
) implements MongoEntity {
    /**
     * Each constant is both the JSON and the MongoDB field name, so renaming one changes the
     * stored documents and every filter or update that refers to it.
     */
    public static final String ID = "id";
    public static final String ARCHIVE_NAME = "archive_name";
    public static final String ENABLED = "enabled";
    public static final String STREAM_IDS = "stream_ids";
    public static final String RETENTION_TIME = "retention_time";

    public static final String DEFAULT_SORT_FIELD = ARCHIVE_NAME;

    /**
     * The id column is hidden and neither searchable nor sortable; retention_time has no entry
     * here, so it is never offered as a listing column.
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
                    .id(ARCHIVE_NAME)
                    .title("Archive name")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(STREAM_IDS)
                    .title("Stream ids")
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
     * Listings sort by archive name in ascending order unless the request says otherwise.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.ASC))
            .build();
}
