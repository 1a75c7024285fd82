/*
 * Reads and writes the instant archiving catalog collection, where each document is keyed by a
 * unique archive config id. Two sync passes upsert into the same documents: populateArchiveConfigs
 * sets names and stream maps from the configurations, and populateIcebergData sets the table
 * identifier and statistics from Iceberg tables. Entries are cleaned up in stages. Clearing table
 * identifiers leaves entries without one, and removeOrphans later deletes those entries for the
 * given config ids. The remaining methods look entries up by _id, config id or table identifier,
 * and append to or remove from the restore history.
 */
package org.zennoren.plugins.storage.server;

import com.google.common.primitives.Ints;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.storage.common.iceberg.NamespaceMetadata;
import org.zennoren.plugins.storage.server.archive.TableStatistics;
import org.zennoren.plugins.storage.server.rest.InstantArchivingConfiguration;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;

@Singleton
public class InstantArchivingCatalogService {

    public static final String COLLECTION_NAME = "instant_archiving_catalog";
    private final MongoCollection<CatalogEntry> collection;
    private final InstantArchivingStreamService instantArchivingStreamService;

    @Inject
    public InstantArchivingCatalogService(MongoCollections mongoCollections, InstantArchivingStreamService instantArchivingStreamService) {
        // Creating the unique index on each construction is harmless when it already exists with
        // the same options. The index limits the collection to one entry per archive config id,
        // which the upserts below depend on.
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntry.class);
        this.instantArchivingStreamService = instantArchivingStreamService;

        this.collection.createIndexes(List.of(new IndexModel(Indexes.ascending(CatalogEntry.ARCHIVE_CONFIG_ID),
                new IndexOptions().unique(true))));

    }

    /**
     * Pages are 1-based, and a page below 1 is treated as page 1. For example, page 3 with perPage
     * 20 skips 40 documents. The total is a separate count of the same query, capped at
     * Integer.MAX_VALUE.
     */
    public PaginatedList<CatalogEntry> find(Bson dbQuery, Bson dbSort, int page, int perPage) {
        return collection.find(dbQuery)
                .sort(dbSort)
                .limit(perPage)
                .skip((int) (perPage * Math.max(0, page - 1)))
                .into(
                        new PaginatedList<>(
                                new ArrayList<>(),
                                Ints.saturatedCast(collection.countDocuments(dbQuery)),
                                page,
                                perPage)
                );
    }

    public Iterable<CatalogEntry> find() {
        return collection.find();
    }

    public Optional<CatalogEntry> findById(String catalogId) {
        // new ObjectId throws IllegalArgumentException when catalogId is not a valid 24-character
        // hex id.
        return StreamSupport.stream(find(Filters.eq("_id", new ObjectId(catalogId))).spliterator(), false).findFirst();
    }

    public Optional<CatalogEntry> findByIcebergTableIdentifier(TableIdentifier tableIdentifier) {
        // The identifier is compared in its string form, the same form the serializer stores.
        return StreamSupport.stream(find(
                        Filters.eq(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, tableIdentifier.toString())).spliterator(),
                false).findFirst();
    }

    public Stream<CatalogEntry> find(List<String> ids) {
        final List<ObjectId> objectIds = ids.stream().map(ObjectId::new).toList();
        return StreamSupport.stream(find(Filters.in("_id", objectIds)).spliterator(), false);
    }

    public Iterable<CatalogEntry> find(Bson filter) {
        return collection.find(filter);
    }


    /**
     * insertMany fails on a second entry with an existing archive config id, because of the unique
     * index.
     */
    public void save(List<CatalogEntry> entries) {
        collection.insertMany(entries);
    }

    /**
     * Returns true only if a document with this id was actually removed.
     */
    public boolean delete(CatalogEntry catalogEntry) {
        return collection.deleteOne(Filters.eq("_id", new ObjectId(catalogEntry.id()))).getDeletedCount() > 0;
    }

    public Optional<CatalogEntry> findForArchiveConfigId(String archiveConfigId) {
        return StreamSupport.stream(find(Filters.eq(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigId)).spliterator(), false).findFirst();
    }

    public List<CatalogEntry> findForArchiveConfigs(List<InstantArchivingConfiguration> instantArchivingConfigurations) {
        final List<String> configIds = instantArchivingConfigurations.stream().map(InstantArchivingConfiguration::id).toList();
        return StreamSupport.stream(find(Filters.in(CatalogEntry.ARCHIVE_CONFIG_ID, configIds)).spliterator(), false).toList();
    }

    public void addRestoreOperation(String archiveId,
                                    CatalogEntry.RestoreOperation restoreOperation) {
        // addToSet appends the operation only if an equal embedded document is not already in the
        // history, so repeating the call adds no duplicate.
        collection.updateOne(Filters.in("_id", new ObjectId(archiveId)), Updates.addToSet(CatalogEntry.RESTORE_HISTORY, restoreOperation));
    }

    public void removeRestoreOperation(String archiveId,
                                       CatalogEntry.RestoreOperation restoreOperation) {
        // pull removes every history element equal to the encoded operation, so the operation must
        // match the stored one field for field.
        collection.updateOne(Filters.in("_id", new ObjectId(archiveId)), Updates.pull(CatalogEntry.RESTORE_HISTORY, restoreOperation));
    }

    /**
     * Builds one upsert per table, matched by archive config id, and sends them all in a single
     * bulk write. The name and stream map are set only when the metadata provides them, so an
     * existing value is kept otherwise.
     */
    public void populateIcebergData(List<TableInfo> tables) {
        List<UpdateOneModel<CatalogEntry>> writeOps = tables.stream().map(tableInfo -> {
            NamespaceMetadata metadata = tableInfo.namespaceMetadata();
            ArrayList<Bson> updates = new ArrayList<>();

            updates.add(Updates.set(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, tableInfo.tableIdentifier().toString()));

            if (metadata.archiveName() != null) {
                updates.add(Updates.set(CatalogEntry.ARCHIVE_NAME, metadata.archiveName()));
            }

            Map<String, String> streamNamesByIdMap = metadata.streamNamesByIdMap();

            if (streamNamesByIdMap != null && !streamNamesByIdMap.isEmpty()) {
                updates.add(Updates.set(CatalogEntry.STREAM_MAP, streamNamesByIdMap));
            }

            // With no statistics the stale count and timestamps are removed rather than left from
            // an earlier sync.
            if (tableInfo.tableStatistics() == null) {
                updates.add(Updates.unset(CatalogEntry.RECORD_COUNT));
                updates.add(Updates.unset(CatalogEntry.MIN_TIMESTAMP));
                updates.add(Updates.unset(CatalogEntry.MAX_TIMESTAMP));

            } else {
                TableStatistics stats = tableInfo.tableStatistics();
                updates.add(Updates.set(CatalogEntry.RECORD_COUNT, stats.recordCount()));
                updates.add(Updates.set(CatalogEntry.MIN_TIMESTAMP, stats.minTimestamp()));
                updates.add(Updates.set(CatalogEntry.MAX_TIMESTAMP, stats.maxTimestamp()));
            }


            return new UpdateOneModel<CatalogEntry>(Filters.eq(CatalogEntry.ARCHIVE_CONFIG_ID, metadata.archiveConfigId()),
                    updates, new UpdateOptions().upsert(true));
        }).toList();

        // The driver rejects an empty bulk write, so nothing is sent when there are no tables.
        if (!writeOps.isEmpty())
            collection.bulkWrite(writeOps);
    }

    public void clearOrphanTableIdentifiers(List<TableInfo> allTables) {
        // Any entry whose config id is not among these tables loses its table identifier. An empty
        // list therefore clears the identifier on every entry.
        List<String> archiveConfigIds = allTables.stream().map(tableInfo -> tableInfo.namespaceMetadata().archiveConfigId()).toList();
        collection.updateMany(Filters.not(Filters.in("archive_config_id", archiveConfigIds)),
                Updates.unset(CatalogEntry.ICEBERG_TABLE_IDENTIFIER));
    }


    public void clearTableIdentifiers(List<TableIdentifier> tableIdentifiers) {
        // Matching entries lose the identifier and also their statistics, since these described
        // the table that is gone.
        Set<String> stringIds = tableIdentifiers.stream().map(TableIdentifier::toString).collect(Collectors.toSet());
        collection.updateMany(Filters.in(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, stringIds),
                Updates.combine(
                        Updates.unset(CatalogEntry.ICEBERG_TABLE_IDENTIFIER),
                        Updates.unset(CatalogEntry.MIN_TIMESTAMP),
                        Updates.unset(CatalogEntry.MAX_TIMESTAMP),
                        Updates.unset(CatalogEntry.RECORD_COUNT)));
    }

    /**
     * Upserts the archive name for each configuration and merges in the configuration's stream
     * names. The existing entry is read once per configuration before the single bulk write.
     */
    public void populateArchiveConfigs(List<InstantArchivingConfiguration> configurations) {
        List<UpdateOneModel<CatalogEntry>> writeOps = configurations.stream().map(archiveConfig -> {
            Map<String, String> configStreamNamesByIdMap = instantArchivingStreamService.getCatalogStreamNamesByIdMap(archiveConfig);

            Bson update;
            if (configStreamNamesByIdMap.isEmpty()) {
                update = Updates.set(CatalogEntry.ARCHIVE_NAME, archiveConfig.archiveName());
            } else {
                // If there is no entry or it has no stream map, the merge starts from an empty
                // map. New names override existing ones for the same stream id, and other ids are
                // kept. For example, {a:A, b:B} merged with {b:B2, c:C} gives {a:A, b:B2, c:C}.
                Optional<Map<String, String>> existingStreamMap = findForArchiveConfigId(archiveConfig.id()).map(CatalogEntry::streamMap);
                Map<String, String> mergedStreamMap = existingStreamMap.orElseGet(HashMap::new);
                mergedStreamMap.putAll(configStreamNamesByIdMap);

                update = Updates.combine(
                        Updates.set(CatalogEntry.ARCHIVE_NAME, archiveConfig.archiveName()),
                        Updates.set(CatalogEntry.STREAM_MAP, mergedStreamMap)
                );
            }

            return new UpdateOneModel<CatalogEntry>(Filters.eq(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfig.id()),
                    update,
                    new UpdateOptions().upsert(true));
        }).toList();

        if (!writeOps.isEmpty())
            collection.bulkWrite(writeOps);
    }

    public void removeOrphans(List<String> archiveConfigIds) {
        // The eq null filter also matches documents where the field is missing, so this deletes
        // entries for these configs that have no table. The delete runs first, so the update below
        // only touches entries that still have data.
        collection.deleteMany(Filters.and(
                Filters.in(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigIds),
                Filters.eq(CatalogEntry.ICEBERG_TABLE_IDENTIFIER, null)));

        // The surviving entries keep their data but lose the stored instant-archiving flag.
        collection.updateMany(Filters.in(CatalogEntry.ARCHIVE_CONFIG_ID, archiveConfigIds),
                Updates.unset(CatalogEntry.INSTANT_ARCHIVING_ENABLED));
    }
}
