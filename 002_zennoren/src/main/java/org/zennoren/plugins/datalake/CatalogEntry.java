/*
 * One document in the Data Lake catalog collection, linking an archive configuration, a storage
 * backend and a stream to an optional Iceberg table. It also carries that table's record count,
 * its timestamp range, a data lake flag and a list of restore results. The string constants are
 * the stored field names, and the catalog service uses them in its filters, updates and index. The
 * Iceberg table identifier is written and read as a string through `TableIdentifierConverter`.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.iceberg.TableIdentifierConverter;
import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * `restoreHistory` is filled by the catalog service's `$lookup` stage on reads that use it. Reads
 * that skip the lookup, such as `findByBackendId`, get only what is stored, which may be null.
 */
public record CatalogEntry(@Id @ObjectId @JsonProperty(ID) String id,
                           @Nullable @JsonProperty(ARCHIVE_CONFIG_ID) String archiveConfigId,
                           @JsonProperty(BACKEND_ID) String backendId,
                           @Nullable @JsonProperty(STREAM_ID) String streamId,
                           @Nullable @JsonDeserialize(converter = TableIdentifierConverter.FromString.class) @JsonSerialize(converter = TableIdentifierConverter.ToString.class) @JsonProperty(ICEBERG_TABLE_IDENTIFIER) TableIdentifier icebergTableIdentifier,
                           @Nullable @JsonProperty(RECORD_COUNT) Long recordCount,
                           @Nullable @JsonProperty(MIN_TIMESTAMP) Instant minTimestamp,
                           @Nullable @JsonProperty(MAX_TIMESTAMP) Instant maxTimestamp,
                           @JsonProperty(DATA_LAKE_ENABLED) boolean dataLakeEnabled,
                           @JsonProperty(RESTORE_HISTORY) List<DataLakeRetrievalResult> restoreHistory) implements MongoEntity {

    public static final String ID = "id";
    public static final String ARCHIVE_CONFIG_ID = "archive_config_id";
    public static final String BACKEND_ID = "backend_id";
    public static final String STREAM_ID = "stream_id";
    /**
     * Queries on this field compare against `TableIdentifier.toString()`, matching the string the
     * converter writes.
     */
    public static final String ICEBERG_TABLE_IDENTIFIER = "iceberg_table_identifier";
    /**
     * The record count and both timestamps are unset together when a table has no statistics or
     * loses its identifier, so all three may be null.
     */
    public static final String RECORD_COUNT = "record_count";
    public static final String MIN_TIMESTAMP = "min_timestamp";
    public static final String MAX_TIMESTAMP = "max_timestamp";
    /**
     * A primitive boolean, so a document where this field was unset by `removeOrphans` reads back
     * as false.
     */
    public static final String DATA_LAKE_ENABLED = "data_lake_enabled";
    public static final String RESTORE_HISTORY = "restore_history";

    /**
     * A convenience constructor for entries created in code, with an empty immutable restore
     * history.
     */
    @SuppressWarnings("SameParameterValue")
    public CatalogEntry(@ObjectId String id,
                        @Nullable String archiveConfigId,
                        String backendId,
                        @Nullable String streamId,
                        @JsonDeserialize(converter = TableIdentifierConverter.FromString.class) @JsonSerialize(converter = TableIdentifierConverter.ToString.class) @Nullable TableIdentifier icebergTableIdentifier,
                        @Nullable Long recordCount,
                        @Nullable Instant minTimestamp,
                        @Nullable Instant maxTimestamp,
                        boolean dataLakeEnabled) {
        this(id, archiveConfigId, backendId, streamId, icebergTableIdentifier, recordCount, minTimestamp, maxTimestamp,
                dataLakeEnabled, List.of());
    }

}
