/*
 * Keeps one MongoDB catalog document per archive configuration and stream, linking it to an
 * Iceberg table, a backend, the last known stream title and optional record statistics. The
 * constructor creates a unique compound index on archive_config_id and stream_id. Both populate
 * methods upsert with a filter on exactly those two fields, so repeated syncs update the existing
 * entry instead of adding another. Archive configurations and Iceberg table listings feed the
 * catalog through the populate, clear and removeOrphans methods. The finders, paginated search and
 * aggregate read it back, and restore operations are tracked in each entry's restore_history
 * array.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;

@Singleton
public class DataWarehouseCatalogService {
    public static final String COLLECTION_NAME = "data_warehouse_catalog";

    private final MongoCollection<CatalogEntry> collection;
    private final StreamService streamService;
    private final DataWarehouseConfigurationService configService;
    private final MongoUtils<CatalogEntry> mongoUtils;
    private final MongoPaginationHelper<CatalogEntry> paginationHelper;

    @Inject
    public DataWarehouseCatalogService(MongoCollections mongoCollections, StreamService streamService, DataWarehouseConfigurationService configService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntry.class);
        this.streamService = streamService;
        this.configService = configService;
        // Because of this unique index, a second entry for the same archive configuration and
        // stream is rejected by the database, so save() fails with a duplicate key error for a
        // pair that already exists.
        this.collection.createIndex(Indexes.compoundIndex(
                Indexes.ascending("archive_config_id"),
                Indexes.ascending("stream_id")
        ), new IndexOptions().unique(true));
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }

    /**
     * Pages through entries matching dbQuery in dbSort order. The permission predicate receives
     * each entry's stream id, and entries it rejects are left out of the page.
     */
    public PaginatedList<CatalogEntry> find(Predicate<String> streamPermissionPredicate,
                                            Bson dbQuery,
                                            Bson dbSort,
                                            int page,
                                            int perPage) {
        return paginationHelper
                 .filter(dbQuery)
                 .sort(dbSort)
                 .perPage(perPage)
                 .page(page, catalogEntry -> streamPermissionPredicate.test(catalogEntry.streamId()));
    }

    public Iterable<CatalogEntry> find() {
        return this.collection.find();
    }

    public Optional<CatalogEntry> findById(String catalogId) {
        return this.mongoUtils.getById(catalogId);
    }

    /**
     * Matches on the string form of the identifier, the same form populateCatalogFromIcebergTables
     * stores. The try-with-resources closes the cursor once the first match is taken, and any
     * further matches are ignored.
     */
    public Optional<CatalogEntry> findByIcebergTableIdentifier(TableIdentifier tableIdentifier) {
        try (var stream = MongoUtils.stream(this.collection.find(Filters.eq("iceberg_table_identifier", tableIdentifier.toString())))) {
            return stream.findFirst();
        }
    }

    public Optional<CatalogEntry> findByStreamId(String streamId) {
        try (var stream = MongoUtils.stream(this.collection.find(Filters.eq("stream_id", streamId)))) {
            return stream.findFirst();
        }
    }

    @MustBeClosed
    public Stream<CatalogEntry> find(List<String> ids) {
        return MongoUtils.stream(collection.find(MongoUtils.stringIdsIn(ids)));
    }

    @MustBeClosed
    public Stream<CatalogEntry> findByStreamIds(Collection<String> streamIds) {
        return MongoUtils.stream(this.collection.find(Filters.in("stream_id", streamIds)));
    }

    public Stream<CatalogEntry> findByBackendId(String backendId) {
        return MongoUtils.stream(this.collection.find(Filters.eq("backend_id", backendId)));
    }

    /**
     * Inserts every entry as a new document, so it cannot be used to update an existing archive
     * configuration and stream pair.
     */
    public void save(List<CatalogEntry> entries) {
        this.collection.insertMany(entries);
    }

    /**
     * Deletes the entry only if it has no Iceberg table identifier and its restore history is
     * missing or an empty array. Returns false when the id matches nothing or the entry still has
     * either, so callers can tell that a delete was refused.
     */
    public boolean delete(CatalogEntry catalogEntry) {
        return this.collection.deleteOne(Filters.and(
                MongoUtils.idEq(catalogEntry.id()),
                Filters.exists("iceberg_table_identifier", false),
                Filters.or(
                        Filters.exists("restore_history", false),
                        Filters.size("restore_history", 0)
                )
        )).getDeletedCount() > 0;
    }

    public Optional<CatalogEntry> findForArchiveConfigId(String archiveConfigId) {
        try (var stream = MongoUtils.stream(this.collection.find(Filters.eq("archive_config_id", archiveConfigId)))) {
            return stream.findFirst();
        }
    }

    /**
     * Changes only the first entry with this stream id and does nothing when none exists. addToSet
     * skips the operation if an equal one is already in restore_history, so adding it twice stores
     * it once.
     */
    public void addRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        this.collection.updateOne(Filters.eq("stream_id", streamId),
                Updates.addToSet("restore_history", operation));
    }

    /**
     * pull removes every element of restore_history that equals the operation, so the value must
     * match the stored one field for field.
     */
    public void removeRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        this.collection.updateOne(Filters.eq("stream_id", streamId),
                Updates.pull("restore_history", operation));
    }

    /**
     * Asks the stream service for a single title. A blank id throws, and an unknown stream gives
     * an empty result.
     */
    private Optional<String> getStreamTitle(String streamId) {
        final var streamIds = Set.of(StringUtils.requireNonBlank(streamId, "streamId can't be blank"));
        return Optional.ofNullable(streamService.loadStreamTitles(streamIds).get(streamId));
    }

    /**
     * All updates are built by toList before anything is written. A blank backend id or a stream
     * without an archiving configuration therefore throws and aborts the whole batch with no entry
     * changed. For example, a table whose statistics report 10 records sets record_count to 10
     * along with both timestamps, while a table without statistics removes all three fields so
     * stale numbers do not remain.
     */
    public void populateCatalogFromIcebergTables(List<TableInfo> tables) {
        final var writeOps = tables.stream().map(tableInfo -> {
            final var backendId = StringUtils.requireNonBlank(tableInfo.namespaceMetadata().backendId(), "backendId can't be blank");
            // tableInfo.tableIdentifier().name() is supposed to be the streamId
            final var streamId = tableInfo.tableIdentifier().name();
            final var archiveConfig = this.configService.getByStreamId(streamId)
                    .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No Data Warehouse archiving configuration for stream %s found", streamId)));
            final var updates = new ArrayList<Bson>();
            updates.add(Updates.set("iceberg_table_identifier", tableInfo.tableIdentifier().toString()));
            updates.add(Updates.set("backend_id", backendId));
            // If we can't find the stream title we assume it has been deleted and we don't update the last
            // known stream title.
            getStreamTitle(streamId).ifPresent(title -> updates.add(Updates.set("last_known_stream_title", title)));
            if (tableInfo.tableStatistics() == null) {
                updates.add(Updates.unset("record_count"));
                updates.add(Updates.unset("min_timestamp"));
                updates.add(Updates.unset("max_timestamp"));
            } else {
                final var stats = tableInfo.tableStatistics();
                updates.add(Updates.set("record_count", stats.recordCount()));
                updates.add(Updates.set("min_timestamp", stats.minTimestamp()));
                updates.add(Updates.set("max_timestamp", stats.maxTimestamp()));
            }
            return new UpdateOneModel<CatalogEntry>(
                    Filters.and(
                            Filters.eq("archive_config_id", archiveConfig.id()),
                            Filters.eq("stream_id", streamId)
                    ),
                    Updates.combine(updates),
                    new UpdateOptions().upsert(true)
            );
        }).toList();
        // The MongoDB driver rejects a bulk write with no requests, so an empty table list writes
        // nothing.
        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    /**
     * Removes the table identifier from every entry whose backend id is not among the given
     * tables' backends, including entries with no backend_id at all. With an empty list, every
     * entry loses its identifier.
     */
    public void clearOrphanTableIdentifiers(List<TableInfo> allTables) {
        final var backendIds = allTables.stream().map(tableInfo -> tableInfo.namespaceMetadata().backendId()).toList();
        this.collection.updateMany(
                Filters.not(Filters.in("backend_id", backendIds)),
                Updates.unset("iceberg_table_identifier"));
    }

    /**
     * Identifiers are compared in string form and deduplicated through the set. Matching entries
     * lose the identifier together with the record count and timestamps taken from that table.
     */
    public void clearTableIdentifiers(List<TableIdentifier> tableIdentifiers) {
        final var stringIds = tableIdentifiers.stream().map(TableIdentifier::toString).collect(Collectors.toSet());
        this.collection.updateMany(Filters.in("iceberg_table_identifier", stringIds),
                Updates.combine(
                        Updates.unset("iceberg_table_identifier"),
                        Updates.unset("min_timestamp"),
                        Updates.unset("max_timestamp"),
                        Updates.unset("record_count")
                )
        );
    }

    /**
     * Ensures each archiving configuration has an entry and refreshes its stored title. On insert,
     * MongoDB copies archive_config_id and stream_id from the equality filter into the new
     * document, so an entry can exist before any Iceberg table does.
     */
    public void populateCatalogFromArchiveConfigs(List<DataWarehouseArchivingConfiguration> configurations)  {
        final var writeOps = configurations.stream().map(archiveConfig -> {
            final Bson update = Updates.combine(
                    Updates.set("last_known_stream_title", archiveConfig.lastKnownStreamTitle())
            );
            return new UpdateOneModel<CatalogEntry>(
                    Filters.and(
                            Filters.eq("archive_config_id", archiveConfig.id()),
                            Filters.eq("stream_id", archiveConfig.streamId())
                    ),
                    update,
                    new UpdateOptions().upsert(true)
            );
        }).toList();
        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    /**
     * Acts only on entries whose archive config id is in the given list. Entries whose table
     * identifier is null or missing are deleted. The remaining entries still point at a table,
     * keep their data, and only lose data_warehouse_enabled. Running the delete first means the
     * update reaches only the entries that are kept.
     */
    public void removeOrphans(final List<String> archiveConfigIds) {
        // Remove orphan entries
        this.collection.deleteMany(
                Filters.and(
                        Filters.in("archive_config_id", archiveConfigIds),
                        Filters.eq("iceberg_table_identifier", null)
                )
        );
        // Unset "enabled" flag for existing entries that have no archiving configuration
        this.collection.updateMany(
                Filters.in("archive_config_id", archiveConfigIds),
                Updates.unset("data_warehouse_enabled")
        );
    }

    /**
     * Runs the pipeline against the catalog collection and maps each result document to
     * resultClass, streamed from the aggregation cursor.
     */
    public <T> Stream<T> aggregate(List<Bson> pipeline, Class<T> resultClass) {
        return MongoUtils.stream(this.collection.aggregate(pipeline, resultClass));
    }
}
