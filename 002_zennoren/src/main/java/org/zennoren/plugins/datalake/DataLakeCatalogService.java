/*
 * Maintains the Data Lake catalog collection, with one document per archive config and stream pair
 * enforced by a unique index. Entries are read back with each one's restore history joined in from
 * the retrieval results. The catalog is fed from two sources. Archive configs add missing
 * per-stream entries, and Iceberg table listings upsert the table identifier, backend and
 * statistics. Cleanup methods unset stale table identifiers or delete entries that have no table.
 * Finders that return a `Stream` are `@MustBeClosed`, and callers must close them to release the
 * Mongo cursor. Finders that return an `Optional` close their stream themselves.
 */
package org.zennoren.plugins.datalake;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.Variable;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datalake.rest.DataLakeArchivingConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeConfigurationService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;

import static com.mongodb.client.model.Indexes.ascending;

@Singleton
public class DataLakeCatalogService {
    public static final String COLLECTION_NAME = "data_lake_catalog";
    private final MongoCollection<CatalogEntry> collection;
    private final StreamService streamService;
    private final DataLakeConfigurationService configService;
    private final MongoPaginationHelper<CatalogEntry> paginationHelper;

    @Inject
    public DataLakeCatalogService(final MongoCollections mongoCollections,
                                  final StreamService streamService,
                                  final DataLakeConfigurationService configService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntry.class);
        this.streamService = streamService;
        this.configService = configService;
        // Runs on each construction. The unique pair index makes a second document for the same
        // archive config and stream fail, including on `insertMany` and upserts.
        this.collection.createIndex(Indexes.compoundIndex(
                        ascending(CatalogEntry.ARCHIVE_CONFIG_ID),
                        ascending(CatalogEntry.STREAM_ID)),
                new IndexOptions().unique(true));
        this.paginationHelper = mongoCollections.paginationHelper(this.collection);
    }

    /**
     * Applies the query, joins restore history, sorts, and pages. The predicate gets each entry's
     * stream ID and drops entries for streams the caller may not see.
     */
    public PaginatedList<CatalogEntry> find(final Predicate<String> streamPermissionPredicate, final Bson dbQuery, final Bson dbSort, final int page, final int perPage) {
        return this.paginationHelper
                .filter(dbQuery)
                .pipeline(List.of(restoreHistoryLookup()))
                .sort(dbSort)
                .perPage(perPage)
                .page(page, id -> streamPermissionPredicate.test(id.streamId()));
    }

    /**
     * Returns every entry with restore history joined. No filter or paging is applied.
     */
    public Iterable<CatalogEntry> find() {
        return this.collection.aggregate(List.of(restoreHistoryLookup()));
    }

    /**
     * Closes the aggregation stream with try-with-resources and returns only the first match, or
     * empty.
     */
    public Optional<CatalogEntry> findById(final String catalogId) {
        try (var stream = findWithRestoreHistory(MongoUtils.idEq(catalogId))) {
            return stream.findFirst();
        }
    }

    /**
     * Matches on the string form, the same form the converter and
     * `populateCatalogFromIcebergTables` store.
     */
    public Optional<CatalogEntry> findByIcebergTableIdentifier(final TableIdentifier tableIdentifier) {
        try (var stream = findWithRestoreHistory(Filters.eq(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, tableIdentifier.toString()))) {
            return stream.findFirst();
        }
    }

    /**
     * Stream ID is unique only together with archive config ID, so if several entries share it,
     * the first returned by the aggregation wins.
     */
    public Optional<CatalogEntry> findByStreamId(final String streamId) {
        try (var stream = findWithRestoreHistory(Filters.eq(CatalogEntry.STREAM_ID, streamId))) {
            return stream.findFirst();
        }
    }

    @MustBeClosed
    public Stream<CatalogEntry> find(final List<String> ids) {
        return findWithRestoreHistory(MongoUtils.stringIdsIn(ids));
    }

    @MustBeClosed
    public Stream<CatalogEntry> findByStreamIds(Collection<String> streamIds) {
        return findWithRestoreHistory(Filters.in(CatalogEntry.STREAM_ID, streamIds));
    }

    /**
     * Skips the lookup, so `restoreHistory` is only what is stored on the document.
     */
    @MustBeClosed
    public Stream<CatalogEntry> findByBackendId(final String backendId) {
        return findWithoutRestoreHistory(Filters.eq(CatalogEntry.BACKEND_ID, backendId));
    }

    public Optional<CatalogEntry> findForArchiveConfigId(final String archiveConfigId) {
        try (var stream = findWithRestoreHistory(Filters.eq(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigId))) {
            return stream.findFirst();
        }
    }

    /**
     * Matching comes first so the join runs only for documents that pass the filter.
     */
    @MustBeClosed
    private Stream<CatalogEntry> findWithRestoreHistory(final Bson filter) {
        final var pipeline = List.<Bson>of(
                Aggregates.match(filter),
                restoreHistoryLookup()
        );
        return this.aggregate(pipeline, CatalogEntry.class);
    }

    @MustBeClosed
    private Stream<CatalogEntry> findWithoutRestoreHistory(final Bson filter) {
        return MongoUtils.stream(this.collection.find(filter));
    }

    /**
     * Binds each catalog entry's stream ID, converted to a string, as `$$catalog_stream_id`. It
     * then collects the retrieval results of type ICEBERG whose `stream_id` equals that value into
     * the `restore_history` array. The `$toString` makes the comparison a string comparison
     * whatever BSON type the catalog field has. With no matching results the array is empty.
     */
    private static Bson restoreHistoryLookup() {
        return Aggregates.lookup(
                "data_lake_retrieval_results",
                List.of(
                        new Variable<>("catalog_stream_id", new Document("$toString", "$" + CatalogEntry.STREAM_ID))
                ),
                List.of(Aggregates.match(Filters.and(
                        Filters.eq("type", DataLakeStorageType.ICEBERG),
                        Filters.expr(new Document().append("$eq", List.of("$stream_id", "$$catalog_stream_id")))))),
                CatalogEntry.RESTORE_HISTORY
        );
    }

    public void save(List<CatalogEntry> entries) {
        this.collection.insertMany(entries);
    }

    /**
     * Reloads the entry by ID before deciding, so the check uses stored state and not the passed
     * object. It deletes only when the entry has no table identifier and no restore history. It
     * returns true only if exactly one document was removed, and false when the entry is missing
     * or still in use.
     */
    public boolean delete(final CatalogEntry catalogEntry) {
        return this.findById(catalogEntry.id())
                .map(entry -> {
                    if (Objects.isNull(entry.icebergTableIdentifier()) && (Objects.isNull(entry.restoreHistory()) || entry.restoreHistory().isEmpty())) {
                        return this.collection.deleteOne(MongoUtils.idEq(catalogEntry.id())).getDeletedCount() == 1;
                    }
                    return false;
                })
                .orElse(false);
    }

    /**
     * Builds all upserts before writing. A blank backend ID or a stream without an archiving
     * config throws during mapping, so one bad table stops the whole batch with nothing written.
     */
    public void populateCatalogFromIcebergTables(final List<TableInfo> tables) {
        final List<UpdateOneModel<CatalogEntry>> writeOps = tables.stream()
                .map(tableInfo -> {
                    final var backendId = StringUtils.requireNonBlank(tableInfo.namespaceMetadata().backendId(), "backendId can't be blank");
                    // The stream ID is the same as the table name, so we derive it in this code path without having to query the stream from the MongoDB
                    final var streamId = tableInfo.tableIdentifier().name();
                    // The archiving config is needed, assume it exists
                    final var archiveConfig = configService.getByStreamId(streamId)
                            .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No Data Lake archiving configuration for stream %s found", streamId)));

                    // When no document matches, the upsert creates one from the two equality
                    // values in the filter plus these updates. In that case `data_lake_enabled` is
                    // left absent.
                    final List<Bson> updates = new ArrayList<>();

                    updates.add(Updates.set(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, tableInfo.tableIdentifier().toString()));
                    updates.add(Updates.set(CatalogEntry.BACKEND_ID, backendId));
                    // Unsetting clears counts and timestamps from an earlier sync instead of
                    // leaving stale numbers.
                    if (tableInfo.tableStatistics() == null) {
                        updates.add(Updates.unset(CatalogEntry.RECORD_COUNT));
                        updates.add(Updates.unset(CatalogEntry.MIN_TIMESTAMP));
                        updates.add(Updates.unset(CatalogEntry.MAX_TIMESTAMP));
                    } else {
                        var stats = tableInfo.tableStatistics();
                        updates.add(Updates.set(CatalogEntry.RECORD_COUNT, stats.recordCount()));
                        updates.add(Updates.set(CatalogEntry.MIN_TIMESTAMP, stats.minTimestamp()));
                        updates.add(Updates.set(CatalogEntry.MAX_TIMESTAMP, stats.maxTimestamp()));
                    }

                    // Try to find existing entry by archive_config_id and stream_id
                    return new UpdateOneModel<CatalogEntry>(
                            Filters.and(
                                    Filters.eq(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfig.id()),
                                    Filters.eq(CatalogEntry.STREAM_ID, streamId)
                            ),
                            Updates.combine(updates),
                            new UpdateOptions().upsert(true)  // Insert if no match exists
                    );
                })
                .toList();

        // Only execute if there's work to do
        if (!writeOps.isEmpty()) {
            this.collection.bulkWrite(writeOps);
        }
    }

    /**
     * Example: tables from backends A and B leave entries on A and B alone. An entry on backend C,
     * or one with no `backend_id`, loses its identifier, but its statistics stay. An empty list
     * makes the `$nin` filter match every entry.
     */
    public void clearOrphanTableIdentifiers(final List<TableInfo> allTables) {
        final List<String> backendIds = allTables.stream()
                .map(tableInfo -> tableInfo.namespaceMetadata().backendId())
                .toList();
        // Unset the table identifier of all entries whose backend has none of the given tables
        this.collection.updateMany(
                Filters.not(Filters.in(CatalogEntry.BACKEND_ID, backendIds)),
                Updates.unset(CatalogEntry.ICEBERG_TABLE_IDENTIFIER));
    }

    /**
     * Matches exact identifier strings. Unlike `clearOrphanTableIdentifiers`, it also removes the
     * statistics. An empty list matches nothing.
     */
    public void clearTableIdentifiers(final List<TableIdentifier> tableIdentifiers) {
        final Set<String> stringIds = tableIdentifiers.stream().map(TableIdentifier::toString).collect(Collectors.toSet());
        // Unset table identifier and statistics of all entries for the given tables
        this.collection.updateMany(
                Filters.in(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, stringIds),
                Updates.combine(
                        Updates.unset(CatalogEntry.ICEBERG_TABLE_IDENTIFIER),
                        Updates.unset(CatalogEntry.MIN_TIMESTAMP),
                        Updates.unset(CatalogEntry.MAX_TIMESTAMP),
                        Updates.unset(CatalogEntry.RECORD_COUNT)));
    }

    /**
     * Matches on stream ID only. `setOnInsert` writes fields only when a document is created.
     * Example: config X for stream S with no entry creates `{archive_config_id: X, stream_id: S}`.
     * If S already has an entry, that entry is left untouched, even if its `archive_config_id`
     * differs.
     */
    public void populateCatalogFromArchiveConfigs(final List<DataLakeArchivingConfiguration> configurations) {
        // For each archiveConfig, upsert a CatalogEntry (only if it doesn't already exist)
        final List<UpdateOneModel<CatalogEntry>> writeOps = configurations.stream()
                .map(archiveConfig -> {
                    final Bson update = Updates.combine(
                            Updates.setOnInsert(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfig.id()),
                            Updates.setOnInsert(CatalogEntry.STREAM_ID, archiveConfig.streamId())
                    );
                    return new UpdateOneModel<CatalogEntry>(
                            Filters.and(
                                    Filters.eq(CatalogEntry.STREAM_ID, archiveConfig.streamId())
                            ),
                            update,
                            new UpdateOptions().upsert(true)  // Insert if no match exists
                    );
                })
                .toList();

        // Only execute if there's work to do
        if (!writeOps.isEmpty()) {
            this.collection.bulkWrite(writeOps);
        }
    }

    /**
     * An equality test against null also matches documents where the field is missing, so entries
     * never linked to a table are deleted. An empty ID list matches nothing in either step.
     */
    public void removeOrphans(List<String> archiveConfigIds) {
        // Remove entries of the given archive configs that have no Iceberg table
        this.collection.deleteMany(Filters.and(
                Filters.in(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigIds),
                Filters.eq(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, null)
        ));
        // Remaining entries of these configs keep their table but lose the data_lake_enabled flag
        this.collection.updateMany(
                Filters.in(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigIds),
                Updates.unset(CatalogEntry.DATA_LAKE_ENABLED)
        );

    }

    /**
     * Runs any pipeline on the catalog collection and maps results to `resultClass`. The caller
     * must close the returned stream.
     */
    @MustBeClosed
    public <T> Stream<T> aggregate(final List<Bson> pipeline, Class<T> resultClass) {
        return MongoUtils.stream(this.collection.aggregate(pipeline, resultClass));
    }

    /**
     * Reads the title from the stream service's cache, not from the catalog.
     */
    public String getStreamTitle(final String streamId) {
        return streamService.streamTitleFromCache(streamId);
    }
}
