/*
 * Maps one archive catalog document stored in MongoDB, together with the restore history nested
 * inside it. The top-level record holds the archive's identity, its stream names and its Iceberg
 * table statistics. RestoreOperation entries record each restore run, and each run lists
 * RestoreIndex pairs. The string constants give the stored field names, so the service can build
 * queries and updates against the same keys that the JSON mapping writes.
 */
package org.zennoren.plugins.storage.server;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.storage.common.iceberg.TableIdentifierConverter;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * The id is kept as a string in Java but stored as a MongoDB ObjectId in _id, through the
 * Mongojack annotations. The table identifier is converted to and from a plain string, so a query
 * must compare it with TableIdentifier.toString(). The nullable fields may be missing from the
 * document, for example the statistics after they have been unset.
 */
public record CatalogEntry(@Id @ObjectId @JsonProperty(ID) String id,
                           @JsonProperty(ARCHIVE_CONFIG_ID) @Nullable String archiveConfigId,
                           @JsonProperty(ARCHIVE_NAME) String archiveName,
                           @JsonProperty(STREAM_MAP) @Nullable Map<String, String> streamMap,
                           @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
                           @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
                           @JsonProperty(ICEBERG_TABLE_IDENTIFIER) @Nullable TableIdentifier icebergTableIdentifier,
                           @JsonProperty(RECORD_COUNT) @Nullable Long recordCount,
                           @JsonProperty(MIN_TIMESTAMP) @Nullable Instant minTimestamp,
                           @JsonProperty(MAX_TIMESTAMP) @Nullable Instant maxTimestamp,
                           @JsonProperty(INSTANT_ARCHIVING_ENABLED) boolean instantArchivingEnabled,
                           @JsonProperty(RESTORE_HISTORY) List<RestoreOperation> restoreHistory) implements MongoEntity {
    /**
     * These names serve as both the JSON property keys and the MongoDB field paths used in filters
     * and updates, so renaming one changes the stored schema.
     */
    public static final String ID = "id";
    public static final String ARCHIVE_CONFIG_ID = "archive_config_id";
    public static final String ARCHIVE_NAME = "archive_name";
    public static final String STREAM_MAP = "stream_map";
    public static final String ICEBERG_TABLE_IDENTIFIER = "iceberg_table_identifier";
    public static final String RECORD_COUNT = "record_count";
    public static final String MIN_TIMESTAMP = "min_timestamp";
    public static final String MAX_TIMESTAMP = "max_timestamp";
    public static final String INSTANT_ARCHIVING_ENABLED = "instant_archiving_enabled";
    public static final String RESTORE_HISTORY = "restore_history";


    /**
     * Used when there is no restore history yet; restoreHistory defaults to an empty immutable
     * List.of(), so it is never null on this path.
     */
    public CatalogEntry(@ObjectId String id,
                        @Nullable String archiveConfigId,
                        String archiveName,
                        @Nullable Map<String, String> streamMap,
                        @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
                        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
                        @Nullable TableIdentifier icebergTableIdentifier,
                        @Nullable Long recordCount,
                        @Nullable Instant minTimestamp,
                        @Nullable Instant maxTimestamp,
                        boolean instantArchivingEnabled
    ) {
        this(id, archiveConfigId, archiveName, streamMap, icebergTableIdentifier, recordCount, minTimestamp, maxTimestamp, instantArchivingEnabled, List.of());
    }

    /**
     * One restore run over the time range timestampFrom..timestampTo. partiallyRestored and
     * indexFailures report an incomplete run. The service adds and removes whole values of this
     * record, so those calls match the record by its full field contents.
     */
    public record RestoreOperation(@JsonProperty(ID) @Id @ObjectId String id,
                                   @JsonProperty(RESTORE_INDICES) List<RestoreIndex> restoreIndices,
                                   @JsonProperty(TIMESTAMP_FROM) Instant timestampFrom,
                                   @JsonProperty(TIMESTAMP_TO) Instant timestampTo,
                                   @JsonProperty(RESTORED_AT) Instant restoredAt,
                                   @JsonProperty(RESTORED_DOCUMENTS) long restoredDocuments,
                                   @JsonProperty(INDEX_FAILURES) long indexFailures,
                                   @JsonProperty(PARTIALLY_RESTORED) boolean partiallyRestored) {
        public static final String ID = "id";
        public static final String RESTORE_INDICES = "restore_indices";
        public static final String TIMESTAMP_FROM = "timestamp_from";
        public static final String TIMESTAMP_TO = "timestamp_to";
        public static final String RESTORED_AT = "restored_at";
        public static final String RESTORED_DOCUMENTS = "restored_documents";
        public static final String INDEX_FAILURES = "index_failures";
        public static final String PARTIALLY_RESTORED = "partially_restored";

    }

    /**
     * Names one index that a restore wrote into, by its index set id and index name.
     */
    public record RestoreIndex(@JsonProperty(INDEX_SET_ID) String indexSetId, @JsonProperty(INDEX_NAME) String indexName) {
        public static final String INDEX_SET_ID = "index_set_id";
        public static final String INDEX_NAME = "index_name";
    }

}
