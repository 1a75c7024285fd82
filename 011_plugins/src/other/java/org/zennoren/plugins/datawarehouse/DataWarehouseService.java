/*
 * Connects the Data Warehouse catalog to the job scheduler and to the search indices. The read
 * methods take CatalogEntry records from the catalog service and turn each one into a
 * DataWarehouseArchive. The write methods turn a list of archive ids into one-shot job triggers
 * for deletion or restore, each tied to a job definition obtained through findOrCreate.
 * getProgress and cancelJob act on those triggers later, matching them by definition id or by data
 * type. estimateSize reads the Iceberg table through the catalog the runtime service reports as
 * active, and both the deletion path and deleteRestoredArchive use deleteRestoredIndices to drop
 * restored indices and their history record.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRestoreJob;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimate;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchive;
import org.zennoren.scheduler.DBCustomJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single shared instance works here because every field is final and set once in the
 * constructor, so calls share no mutable state.
 */
@Singleton
public class DataWarehouseService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseService.class);
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBCustomJobDefinitionService customJobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataWarehouseCatalogService catalogService;
    private final Indices indices;
    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;
    private final DataWarehouseRuntimeService runtimeService;

    @Inject
    public DataWarehouseService(ArchiveIndexSetProvider archiveIndexSetProvider,
                                IndexTools indexTools,
                                DBCustomJobDefinitionService customJobDefinitionService,
                                DBJobTriggerService jobTriggerService,
                                DataWarehouseCatalogService catalogService,
                                DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                DataWarehouseRuntimeService runtimeService,
                                Indices indices) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.customJobDefinitionService = customJobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        this.runtimeService = runtimeService;
        this.indices = indices;
    }

    /**
     * Returns a page of the catalog entries visible to the caller, mapped to archives.
     */
    public PageListResponse<DataWarehouseArchive> getArchives(Predicate<String> streamPermissionPredicate,
                                                              PaginationParameters paginationParams) {

        // No extra filters are passed, so the query string from the pagination parameters is the
        // only input to the Mongo filter. The creator also gets last_known_stream_title and the
        // archive attribute definitions.
        final Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataWarehouseArchive.ENTITY_ATTRIBUTES)
                .createDbQuery(List.of(), paginationParams.getQuery());
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(paginationParams.getSortBy());

        // Query, sort, page and page size go to the catalog service together with the caller's
        // stream permission predicate, so the catalog service restricts and pages the results.
        final PaginatedList<CatalogEntry> catalogEntries = catalogService.find(streamPermissionPredicate,
                dbQuery,
                dbSort,
                paginationParams.getPage(),
                paginationParams.getPerPage());
        // Mapping is one-to-one, so the archive list has the same length and order as the catalog
        // page it came from.
        List<DataWarehouseArchive> archives = catalogEntries.stream()
                .map(this::getArchiveFromEntry)
                .toList();

        // The pagination block and the total are both taken from the catalog page, so they
        // describe the entries the catalog service returned after applying permissions and paging.
        return PageListResponse.create(
                paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                archives,
                DataWarehouseArchive.ENTITY_ATTRIBUTES,
                DataWarehouseArchive.ENTITY_DEFAULTS
        );
    }

    /**
     * Missing values are filled in here: a null recordCount becomes 0, and a null timestamp stays
     * null. A present Instant becomes a UTC ZonedDateTime. For example, an entry with no count and
     * no minTimestamp produces count 0 and a null start.
     */
    private DataWarehouseArchive getArchiveFromEntry(CatalogEntry entry) {
        return new DataWarehouseArchive(
                entry.id(),
                entry.archiveConfigId(),
                entry.lastKnownStreamTitle(),
                Optional.ofNullable(entry.recordCount()).orElse(0L),
                Optional.ofNullable(entry.minTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
                Optional.ofNullable(entry.maxTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
                entry.restoreHistory(),
                entry.streamId());
    }

    /**
     * Returns an empty Optional when the catalog has no entry for the stream, and otherwise maps
     * the entry the same way as the paged listing.
     */
    public Optional<DataWarehouseArchive> getArchiveByStreamId(String streamId) {
        return catalogService.findByStreamId(streamId).map(this::getArchiveFromEntry);
    }

    /**
     * Creates exactly one deletion trigger for all matched archives, whatever their number; an
     * empty or unmatched list still creates one trigger with no tables. With fullDelete, catalog
     * entries (and, if wipeRestores is set, their restored indices) are removed right away, before
     * the job runs. from and to may be null and are passed through unchanged.
     */
    public void scheduleArchiveDeletions(List<String> archives,
                                         @Nullable final Instant from,
                                         @Nullable final Instant to,
                                         final boolean fullDelete,
                                         final boolean wipeRestores) {
        // The definition is resolved before the catalog stream is opened, so a failure in
        // findOrCreate throws before any catalog entry is touched.
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);

        // try-with-resources closes the catalog stream after the trigger is created, or when an
        // exception escapes the loop.
        try (final Stream<CatalogEntry> stream = catalogService.find(archives)) {
            final List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            stream.forEach(catalogEntry -> {
                TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                // Entries without an Iceberg table are left out of the job data, but with
                // fullDelete they are still removed from the catalog below.
                if (Objects.nonNull(tableIdentifier)) {
                    tableIdentifiers.add(tableIdentifier);
                }
                // Without fullDelete the catalog entry is kept, and only the job, which receives
                // fullDelete=false and the time range, acts on the tables.
                if (fullDelete) {
                    if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                        // Each restore operation goes through deleteRestoredIndices, which also
                        // removes its record from the catalog. If one of these calls throws, the
                        // loop stops and no trigger is created, while entries already handled stay
                        // deleted.
                        catalogEntry.restoreHistory()
                                .forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                    }

                    // The entry is deleted here, before the job is scheduled, so the job only ever
                    // sees the table identifiers collected above.
                    catalogService.delete(catalogEntry);
                }
            });
            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType("data-warehouse-delete-v1")
                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                    .data(DataWarehouseDeletionJob.Data.create(
                            tableIdentifiers,
                            from,
                            to,
                            fullDelete
                    ))
                    .schedule(OnceJobSchedule.create())
                    .build());
        }
    }

    /**
     * requireNonNull turns a null result from findOrCreate into a NullPointerException instead of
     * letting it fail later at jobDefinition.id().
     */
    private JobDefinitionDto getArchiveJobDefinition(JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(customJobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Throws IllegalStateException when no archive index set is available. Here it is used only to
     * build restored index names.
     */
    private IndexSet getArchiveIndexSet() {
        return archiveIndexSetProvider.get().orElseThrow(
                () -> new IllegalStateException("Unable to find target index set for archive restore."));
    }

    /**
     * Unlike deletion, this path does not change the catalog. Entries without an Iceberg table are
     * skipped silently, and each remaining entry gets its own one-shot trigger with the same
     * range, stream filter and batch size. For example, three ids of which one has no table
     * produce two triggers.
     */
    public void scheduleArchiveRestores(List<String> archives,
                                        Instant from,
                                        Instant to,
                                        Set<String> streamFilter,
                                        int batchSize) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseRestoreJob.DEFINITION_INSTANCE);
        try (final Stream<CatalogEntry> stream = catalogService.find(archives)) {
            stream
                    .filter(e -> e.icebergTableIdentifier() != null)
                    .forEach(catalogEntry -> {
                        // Each Data Warehouse archive (Iceberg table) gets its own restore job.
                        jobTriggerService.create(JobTriggerDto.builder()
                                .jobDefinitionType("data-warehouse-restore-v1")
                                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                                .data(DataWarehouseRestoreJob.Data.create(
                                        catalogEntry.icebergTableIdentifier(),
                                        catalogEntry.id(),
                                        catalogEntry.lastKnownStreamTitle(),
                                        from,
                                        to,
                                        streamFilter,
                                        batchSize))
                                .schedule(OnceJobSchedule.create())
                                .build());
                    });
        }
    }

    /**
     * Returns the Data Warehouse restore and deletion jobs.
     *
     * @return a list of lightweight {@link DataWarehouseJobProgress} references
     */
    public List<DataWarehouseJobProgress> getProgress() {
        // Both definitions go through findOrCreate, so their ids are available to match against
        // even if no job of that kind has ever been scheduled.
        final JobDefinitionDto restoreJobDefinition = getArchiveJobDefinition(DataWarehouseRestoreJob.DEFINITION_INSTANCE);
        final JobDefinitionDto deletionJobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);

        // The outer and wraps a single or, so the query matches triggers of either definition.
        final DBQuery.Query query = DBQuery.and(
                DBQuery.or(DBQuery.is("job_definition_id", restoreJobDefinition.id()),
                           DBQuery.is("job_definition_id", deletionJobDefinition.id()))
        );

        // Triggers without data are dropped first because getDataWareHouseJobProgress calls
        // data().get() without checking.
        return jobTriggerService.findByQuery(query)
                .stream()
                .filter(trigger -> trigger.data().isPresent())
                .map(this::getDataWareHouseJobProgress)
                .toList();
    }

    /**
     * A restore trigger reports one name made of archive name and archive id, for example "web"
     * and "abc" give "web.abc". A deletion trigger lists its shortened table identifiers. Any
     * other data type throws, which makes the whole getProgress call fail.
     */
    private DataWarehouseJobProgress getDataWareHouseJobProgress(JobTriggerDto trigger) {
        if (trigger.data().get() instanceof DataWarehouseRestoreJob.Data restoreData) {
            return new DataWarehouseJobProgress(trigger.id(),
                                                DataWarehouseJobProgress.JobType.RESTORE,
                                                List.of(restoreData.archiveName() + "." + restoreData.archiveId()),
                                                restoreData.timestampFrom(),
                                                restoreData.timestampTo(),
                                                trigger.status(),
                                                trigger.lock().progress(),
                                                trigger.startTime(),
                                                true);
        } else if (trigger.data().get() instanceof DataWarehouseDeletionJob.Data deletionData) {
            return new DataWarehouseJobProgress(trigger.id(),
                                                DataWarehouseJobProgress.JobType.DELETE,
                                                getShortenedTableIdentifiers(deletionData.tableIdentifiers()),
                                                deletionData.timestampFrom(),
                                                deletionData.timestampTo(),
                                                trigger.status(),
                                                trigger.lock().progress(),
                                                trigger.startTime(),
                                                true);
        } else {
            throw new IllegalStateException("Data Warehouse job with wrong definition found");
        }
    }

    /**
     * For a namespace with more than two levels, only levels 1 and 2 are kept: namespace a.b.c
     * with table t becomes "b.c", dropping level 0 and the table name. Shallower identifiers use
     * TableIdentifier.toString, so namespace a.b with table t stays "a.b.t".
     */
    public static List<String> getShortenedTableIdentifiers(List<TableIdentifier> identifiers) {
        return identifiers.stream().map(i -> {
            if (i.namespace().length() > 2) {
                return i.namespace().level(1) + "." + i.namespace().level(2);
            }
            return i.toString();
        }).toList();
    }

    /**
     * The base name adds the current epoch milliseconds, so repeated calls for one archive differ
     * once the clock moves. For example, "sales" at millisecond 1000 gives
     * "data-warehouse-sales_1000" before restoredIndexName applies the archive index set.
     */
    public String getRestoredIndexName(final String archiveName) {
        return indexTools.restoredIndexName("data-warehouse-" + archiveName + "_" + Instant.now().toEpochMilli(),
                getArchiveIndexSet());
    }

    /**
     * Attempts to cancel a Data Warehouse job by the Job Trigger ID.
     *
     * @param jobTriggerId the MongoDB ID that represent the job
     * @return an optional JobTriggerDto that contains the canceled job, an empty Optional if there's no match or the job does not belong to
     * Data Warehouse.
     */
    public Optional<JobTriggerDto> cancelJob(String jobTriggerId) {
        // new ObjectId throws IllegalArgumentException for a string that is not a valid id. The
        // data.type condition makes sure a matching id of a non-Data-Warehouse trigger is not
        // cancelled.
        final DBQuery.Query query = DBQuery.and(
                DBQuery.is("_id", new ObjectId(jobTriggerId)),
                DBQuery.or(DBQuery.is("data.type", "data-warehouse-restore-v1"),
                           DBQuery.is("data.type", "data-warehouse-delete-v1"))
        );
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * An unknown archive id throws IllegalArgumentException before the try block, so it is not
     * wrapped. An entry without a table gives a zero estimate with a null identifier.
     */
    public SizeEstimate estimateSize(String archiveId, Instant from, Instant to) {
        CatalogEntry catalogEntry = catalogService.findById(archiveId)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Could not find archive with id %s", archiveId)));

        final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
        if (tableIdentifier == null) {
            return new SizeEstimate(null, from, to, 0L, 0L, 0);
        }

        try {
            Optional<IcebergCatalog> optionalActiveCatalog = runtimeService.activeCatalog();
            // With no active catalog, a warning is logged and a zero estimate is returned that
            // still carries the table identifier.
            if (optionalActiveCatalog.isEmpty()) {
                LOG.warn("No active Data Warehouse catalog");
                return new SizeEstimate(tableIdentifier, from, to, 0L, 0L, 0);
            }
            IcebergCatalog catalog = optionalActiveCatalog.get();
            // A reader is created on every call from the catalog that is active at that moment.
            DataWarehouseReader dataWarehouseReader = dataWarehouseReaderFactory.create(catalog);
            return dataWarehouseReader.estimateTimeRange(tableIdentifier, from, to);
        } catch (Exception e) {
            LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"",
                    from,
                    to,
                    tableIdentifier,
                    e);
            throw new RuntimeException(e);
        }
    }

    public void deleteRestoredArchive(String archiveId, String restoredOperationId) {
        Optional<CatalogEntry> forArchiveId = catalogService.findById(archiveId);
        // The empty branch throws IllegalArgumentException, so an unknown archive id reaches the
        // caller as an error.
        forArchiveId.ifPresentOrElse(
                archive -> deleteRestoredIndices(archive, restoredOperationId),
                () -> {
                    throw new IllegalArgumentException("No existing archive found with id: " + archiveId);
                }
        );
    }

    /**
     * Uses the first restore operation whose id matches. An unknown id throws
     * IllegalArgumentException, which inside a full deletion also stops the remaining catalog
     * deletions.
     */
    private void deleteRestoredIndices(CatalogEntry archive, String restoredOperationId) {
        Optional<CatalogEntry.RestoreOperation> restoreOperation =
                archive.restoreHistory().stream().filter(rh -> rh.id().equals(restoredOperationId)).findFirst();

        restoreOperation.ifPresentOrElse(
                operation -> {
                    operation.restoreIndices().forEach(index -> {
                        // Indices that no longer exist are skipped, so a partly cleaned-up restore
                        // can be processed again without failing on them.
                        if (indices.exists(index.indexName())) {
                            indices.delete(index.indexName());
                        }
                    });
                    // The history record is removed only after all index deletions return. If a
                    // delete throws, the operation stays in the catalog and can be tried again.
                    catalogService.removeRestoreOperation(archive.id(), operation);
                },
                () -> {
                    throw new IllegalArgumentException("No existing restored archive operation found with id: "
                                                               + restoredOperationId);
                }
        );

    }
}
