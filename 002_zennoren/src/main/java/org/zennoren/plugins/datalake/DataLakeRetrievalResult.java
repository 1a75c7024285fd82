/*
 * Represents one finished Data Lake retrieval as an immutable record that is stored in Mongo and
 * sent to the REST layer as JSON. The JSON aliases let documents that use the restored_* and _id
 * names deserialize into the retrieved_* and id components. Static constants name every field. The
 * same names feed ENTITY_ATTRIBUTES and ENTITY_DEFAULTS, which describe the columns, filters and
 * default sort of the paginated retrieval list. The status field is derived from
 * partiallyRetrieved and has no stored component of its own. streamTitle and sourceName are
 * usually absent when stored; the list query fills them in through a lookup pipeline.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.database.MongoEntity;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.FilterOption;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Immutable bean class to store the results of a completed retrieval from Data Lake.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataLakeRetrievalResult(
        @Id
        @ObjectId
        @JsonProperty(ID)
        @JsonAlias("_id")
        String id,
        @JsonProperty(TYPE)
        DataLakeStorageType type,
        @JsonProperty(STREAM_ID)
        String streamId,
        @JsonProperty(RESTORE_INDICES)
        List<DataLakeRetrievalResult.RestoreIndex> restoreIndices,
        @JsonProperty(TIMESTAMP_FROM)
        Instant timestampFrom,
        @JsonProperty(TIMESTAMP_TO)
        Instant timestampTo,
        @JsonProperty(RETRIEVED_AT)
        @JsonAlias("restored_at")
        Instant retrievedAt,
        @JsonProperty(RETRIEVED_DOCUMENTS)
        @JsonAlias("restored_documents")
        long retrievedDocuments,
        @JsonProperty(INDEX_FAILURES)
        long indexFailures,
        @JsonProperty(PARTIALLY_RETRIEVED)
        @JsonAlias("partially_restored")
        boolean partiallyRetrieved,
        @JsonProperty(DURATION)
        Duration duration,

        @JsonProperty(STREAM_TITLE)
        String streamTitle,

        @JsonProperty(SOURCE_NAME)
        String sourceName,

        @JsonProperty(USERNAME)
        String username
) implements MongoEntity {
    /**
     * These field names are shared by the JSON annotations, the entity attributes and the Mongo
     * queries in DataLakeRetrievalResultServiceImpl. Renaming one changes the stored field name as
     * well.
     */
    public static final String ID = "id";
    public static final String RESTORE_INDICES = "restore_indices";
    public static final String TIMESTAMP_FROM = "timestamp_from";
    public static final String TIMESTAMP_TO = "timestamp_to";
    public static final String RETRIEVED_AT = "retrieved_at";
    public static final String RETRIEVED_DOCUMENTS = "retrieved_documents";
    public static final String INDEX_FAILURES = "index_failures";
    public static final String PARTIALLY_RETRIEVED = "partially_retrieved";
    public static final String DURATION = "duration";
    public static final String TYPE = "type";
    public static final String STREAM_ID = "stream_id";
    public static final String STREAM_TITLE = "stream_title";
    public static final String SOURCE_NAME = "source_name";
    /**
     * No component holds status. It is produced only by the status() accessor.
     */
    public static final String STATUS = "status";
    public static final String USERNAME = "username";
    public static final String DEFAULT_SORT_FIELD = RETRIEVED_AT;
    /**
     * Column metadata for the retrieval list, also handed to DbQueryCreator to turn request
     * filters into a Mongo query. stream_id is hidden but filterable and is shown through the
     * related streams title. The visible Status column sorts but does not filter. Filtering by
     * completeness goes through the hidden partially_retrieved boolean, whose two options map
     * "true" to "Partially retrieved" and "false" to "Complete".
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            EntityAttribute.builder()
                    .id(ID)
                    .title(ID)
                    .type(SearchQueryField.Type.OBJECT_ID)
                    .hidden(true)
                    .searchable(false)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(TYPE)
                    .title("Type")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(true)
                    .sortable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(STREAM_ID)
                    .title("Stream Title")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(true)
                    .searchable(true)
                    .sortable(true)
                    .filterable(true)
                    .relatedCollection("streams")
                    .relatedProperty("title")
                    .build(),
            EntityAttribute.builder()
                    .id(SOURCE_NAME)
                    .title("Data lake name")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(true)
                    .sortable(true)
                    .filterable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(RETRIEVED_AT)
                    .title("Retrieved at")
                    .type(SearchQueryField.Type.DATE)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(TIMESTAMP_FROM)
                    .title("From")
                    .type(SearchQueryField.Type.DATE)
                    .hidden(false)
                    .searchable(false)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(TIMESTAMP_TO)
                    .title("To")
                    .type(SearchQueryField.Type.DATE)
                    .hidden(false)
                    .searchable(false)
                    .sortable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(STATUS)
                    .title("Status")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .filterable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(PARTIALLY_RETRIEVED)
                    .title("Status")
                    .type(SearchQueryField.Type.BOOLEAN)
                    .hidden(true)
                    .searchable(false)
                    .sortable(false)
                    .filterable(true)
                    .filterOptions(Set.of(new FilterOption(Boolean.TRUE.toString(), "Partially retrieved"), new FilterOption(Boolean.FALSE.toString(), "Complete")))
                    .build(),
            EntityAttribute.builder()
                    .id(RESTORE_INDICES)
                    .title("Restore indices")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .filterable(false)
                    .build(),
            EntityAttribute.builder()
                    .id(INDEX_FAILURES)
                    .title("Index failures")
                    .type(SearchQueryField.Type.LONG)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .filterable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(RETRIEVED_DOCUMENTS)
                    .title("Retrieved messages")
                    .type(SearchQueryField.Type.LONG)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .filterable(true)
                    .build(),
            EntityAttribute.builder()
                    .id(USERNAME)
                    .title("User")
                    .type(SearchQueryField.Type.STRING)
                    .hidden(false)
                    .searchable(false)
                    .sortable(true)
                    .filterable(false)
                    .build()
    );

    /**
     * The list sorts ascending by retrieved_at unless the request asks otherwise.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = EntityDefaults.builder()
            .sort(Sorting.create(DEFAULT_SORT_FIELD, Sorting.Direction.ASC))
            .build();

    /**
     * Convenience constructor whose restored* parameters fill the retrieved* components. It leaves
     * duration, streamTitle and sourceName null; the latter two are filled at read time by the
     * list pipeline, not stored.
     */
    public DataLakeRetrievalResult(String id,
                                   DataLakeStorageType type,
                                   String streamId,
                                   List<RestoreIndex> restoreIndices,
                                   Instant timestampFrom,
                                   Instant timestampTo,
                                   Instant restoredAt,
                                   long restoredDocuments,
                                   long indexFailures,
                                   boolean partiallyRestored,
                                   String username) {
        this(id,
                type,
                streamId,
                restoreIndices,
                timestampFrom,
                timestampTo,
                restoredAt,
                restoredDocuments,
                indexFailures,
                partiallyRestored,
                null,
                null,
                null,
                username);
    }

    /**
     * Builds one filter option per Status constant, using the enum name as both value and label.
     * For example, PARTIAL gives ("PARTIAL", "PARTIAL").
     */
    @Nonnull
    private static Set<FilterOption> statusFilterOptions() {
        return Arrays.stream(Status.values()).map(status -> new FilterOption(status.name(), status.name())).collect(Collectors.toSet());
    }

    /**
     * Copies every component except that it sets duration to the argument and resets streamTitle
     * and sourceName to null. Calling it on a result read through the detail pipeline drops those
     * two values.
     */
    public DataLakeRetrievalResult withDuration(Duration duration) {
        return new DataLakeRetrievalResult(id,
                type,
                streamId,
                restoreIndices,
                timestampFrom,
                timestampTo,
                retrievedAt,
                retrievedDocuments,
                indexFailures,
                partiallyRetrieved,
                duration,
                null,
                null,
                username);
    }

    /**
     * Replaces type and streamId and keeps duration. Like withDuration, it nulls streamTitle and
     * sourceName, because they depend on the stream and are recomputed by the lookup pipeline.
     */
    public DataLakeRetrievalResult withReference(DataLakeStorageType type, String streamId) {
        return new DataLakeRetrievalResult(id,
                type,
                streamId,
                restoreIndices,
                timestampFrom,
                timestampTo,
                retrievedAt,
                retrievedDocuments,
                indexFailures,
                partiallyRetrieved,
                duration,
                null,
                null,
                username);
    }


    /**
     * Serialized under "status" alongside the stored fields. When a document is read back, that
     * field is skipped because the record ignores unknown properties. For example,
     * partiallyRetrieved=true gives PARTIAL.
     */
    @JsonProperty(STATUS)
    public Status status() {
        return partiallyRetrieved ? Status.PARTIAL : Status.COMPLETE;
    }

    /**
     * A missing restore_indices field is returned as an empty list, so callers and serialization
     * never see null.
     */
    public List<RestoreIndex> restoreIndices() {
        return Optional.ofNullable(restoreIndices).orElse(Collections.emptyList());
    }

    /**
     * The only two outcomes a retrieval can have, because status() maps the single boolean onto
     * them.
     */
    public enum Status {
        COMPLETE,
        PARTIAL
    }

    /**
     * The explicit accessors repeat the component annotations, so the property names and aliases
     * apply both when reading the components and when serializing through the accessors.
     */
    @Override
    @Id
    @ObjectId
    @JsonProperty(ID)
    @JsonAlias(value = "_id")
    public String id() {
        return this.id;
    }

    @JsonProperty(TYPE)
    @Override
    public DataLakeStorageType type() {
        return this.type;
    }

    @JsonProperty(STREAM_ID)
    @Override
    public String streamId() {
        return this.streamId;
    }

    @JsonProperty(TIMESTAMP_FROM)
    @Override
    public Instant timestampFrom() {
        return this.timestampFrom;
    }

    @JsonProperty(TIMESTAMP_TO)
    @Override
    public Instant timestampTo() {
        return this.timestampTo;
    }

    /**
     * The alias here, and on the next two accessors, lets a stored field named restored_* populate
     * the retrieved_* component.
     */
    @JsonProperty(RETRIEVED_AT)
    @JsonAlias(value = "restored_at")
    @Override
    public Instant retrievedAt() {
        return this.retrievedAt;
    }

    @JsonProperty(RETRIEVED_DOCUMENTS)
    @JsonAlias(value = "restored_documents")
    @Override
    public long retrievedDocuments() {
        return this.retrievedDocuments;
    }

    @JsonProperty(INDEX_FAILURES)
    @Override
    public long indexFailures() {
        return this.indexFailures;
    }

    @JsonProperty(PARTIALLY_RETRIEVED)
    @JsonAlias(value = "partially_restored")
    @Override
    public boolean partiallyRetrieved() {
        return this.partiallyRetrieved;
    }

    @JsonProperty(DURATION)
    @Override
    public Duration duration() {
        return this.duration;
    }

    @JsonProperty(STREAM_TITLE)
    @Override
    public String streamTitle() {
        return this.streamTitle;
    }

    @JsonProperty(SOURCE_NAME)
    @Override
    public String sourceName() {
        return this.sourceName;
    }

    @Override
    @JsonProperty(USERNAME)
    public String username() {
        return this.username;
    }

    /**
     * index_set_id is ignored, so stored entries carrying it still deserialize into a record that
     * holds only the index name.
     */
    @JsonIgnoreProperties("index_set_id")
    public record RestoreIndex(
            @JsonProperty(INDEX_NAME)
            String indexName
    ) {
        public static final String INDEX_NAME = "index_name";

        @JsonProperty(INDEX_NAME)
        public String indexName() {
            return this.indexName;
        }
    }
}
