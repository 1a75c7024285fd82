/*
 * Exposes data warehouse archives to callers and turns user requests into scheduler job triggers
 * for deletion, retrieval and optimization of archived streams. Catalog entries are read through
 * the catalog service. Each request first resolves its job definition with findOrCreate, then
 * stores a trigger whose data carries the table identifiers, stream ids and time bounds the job
 * needs. One recurring optimize trigger is kept under a fixed ID and is created, updated or
 * deleted to match the config. Progress is read back by querying triggers of the three definitions
 * and turning each trigger's data into a progress record. Restored indices are deleted together
 * with their restore record in the catalog entry.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchive;
import org.zennoren.scheduler.DBCustomJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own, so one shared instance can serve all callers; all persistent
 * state lives in the catalog, scheduler and index services it is given.
 */
@Singleton
public class DataWarehouseService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseService.class);
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBCustomJobDefinitionService customJobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseIcebergConfiguration icebergConfiguration;
    private final Indices indices;
    private final DataWarehouseLicenseCheck licenseCheck;

    @Inject
    public DataWarehouseService(ArchiveIndexSetProvider archiveIndexSetProvider,
                                IndexTools indexTools,
                                DBCustomJobDefinitionService customJobDefinitionService,
                                DBJobTriggerService jobTriggerService,
                                DataWarehouseCatalogService catalogService,
                                DataWarehouseIcebergConfiguration icebergConfiguration,
                                Indices indices,
                                final DataWarehouseLicenseCheck licenseCheck) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.customJobDefinitionService = customJobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.icebergConfiguration = icebergConfiguration;
        this.indices = indices;
        this.licenseCheck = licenseCheck;
    }

    /**
     * Reduces each identifier to a short label: when the namespace has more than two levels, only
     * levels 1 and 2 are kept, joined by a dot, so namespace a.b.c gives "b.c" and the table name
     * is dropped. Otherwise the full identifier string is used.
     */
    public static List<String> getShortenedTableIdentifiers(final List<TableIdentifier> identifiers) {
        return identifiers.stream().map(i -> i.namespace().length() > 2 ? i.namespace().level(1) + "." + i.namespace().level(2) : i.toString()).toList();
    }

    public PageListResponse<DataWarehouseArchive> getArchives(final Predicate<String> streamPermissionPredicate,
                                                              final PaginationParameters paginationParams) {
        // Turns the free-text query into a Mongo filter, with last_known_stream_title as the field
        // for unqualified terms and ENTITY_ATTRIBUTES as the allowed fields; no extra filters are
        // passed.
        final Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataWarehouseArchive.ENTITY_ATTRIBUTES).createDbQuery(List.of(),
                                                                                                                  paginationParams.getQuery());
        // The sort direction string becomes a Bson sort on the requested sort field, which is
        // handed to the catalog unchanged.
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(paginationParams.getSortBy());
        // Stream permissions are applied inside the catalog lookup through the predicate, so each
        // page holds only entries the caller may read, and the total comes from the same result.
        final PaginatedList<CatalogEntry> catalogEntries = catalogService.find(streamPermissionPredicate,
                                                                               dbQuery,
                                                                               dbSort,
                                                                               paginationParams.getPage(),
                                                                               paginationParams.getPerPage());
        final List<DataWarehouseArchive> archives = catalogEntries.stream()
                                                                  .map(DataWarehouseArchive::fromCatalogEntry)
                                                                  .toList();
        // The original query, sort and order strings are echoed back with the page, its total and
        // the attribute metadata so the client can render the table.
        return PageListResponse.create(paginationParams.getQuery(),
                                       catalogEntries.pagination(),
                                       catalogEntries.pagination().total(),
                                       paginationParams.getSortBy(),
                                       paginationParams.getOrder(),
                                       archives,
                                       DataWarehouseArchive.ENTITY_ATTRIBUTES,
                                       DataWarehouseArchive.ENTITY_DEFAULTS);
    }

    /**
     * Empty when the catalog holds no entry for the stream.
     */
    public Optional<DataWarehouseArchive> getArchiveByStreamId(final String streamId) {
        return catalogService.findByStreamId(streamId)
                             .map(DataWarehouseArchive::fromCatalogEntry);
    }

    /**
     * Collects the Iceberg tables of the given streams and schedules one deletion job for all of
     * them, limited to the from/to range when given. With fullDelete the catalog entries are
     * removed at once, before the job runs, and with wipeRestores their restored indices are
     * deleted as well. A trigger is created even when no stream matched, in which case its table
     * list is empty.
     */
    public void scheduleArchiveDeletions(final List<String> streamIds,
                                         @Nullable final Instant from,
                                         @Nullable final Instant to,
                                         final boolean fullDelete,
                                         final boolean wipeRestores) {
        // Resolving the definition first means a missing definition is created, and a failure here
        // stops the method before any catalog entry is touched.
        final var jobDefinition = this.getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);
        // try-with-resources closes the catalog stream even if deleting an entry or creating the
        // trigger throws.
        try (Stream<CatalogEntry> stream = catalogService.findByStreamIds(streamIds)) {
            List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            // Entries without a table identifier add nothing to the job but are still deleted from
            // the catalog when fullDelete is set.
            stream.forEach(catalogEntry -> {
                final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                if (Objects.nonNull(tableIdentifier)) {
                    tableIdentifiers.add(tableIdentifier);
                }
                if (fullDelete) {
                    // Each restore recorded for the entry has its existing indices deleted and its
                    // record removed from the catalog entry before the entry itself goes.
                    if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                        catalogEntry.restoreHistory()
                                    .forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                    }
                    // The table identifier was already copied into the list, so the job can still
                    // find the table after the catalog entry is gone.
                    catalogService.delete(catalogEntry);
                }
            });
            // One trigger covers every collected table and runs once; the id check turns a
            // definition without an id into a NullPointerException with that message.
            jobTriggerService.create(JobTriggerDto.builder()
                                                  .jobDefinitionType("data-warehouse-delete-v1")
                                                  .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(),
                                                                                          "Job definition ID cannot be null"))
                                                  .data(DataWarehouseDeletionJob.Data.create(tableIdentifiers, from, to, fullDelete))
                                                  .schedule(OnceJobSchedule.create())
                                                  .build());
        }
    }

    /**
     * findOrCreate returns the stored definition matching the given instance or stores it first;
     * the null check fails fast rather than passing null on to trigger creation.
     */
    private JobDefinitionDto getArchiveJobDefinition(final JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(this.customJobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Restored index names depend on this index set, so restore naming fails with
     * IllegalStateException when the provider has none.
     */
    private IndexSet getArchiveIndexSet() {
        return archiveIndexSetProvider.get()
                                      .orElseThrow(() -> new IllegalStateException(
                                              "Unable to find target index set for archive restore."));
    }

    /**
     * Schedules one retrieval trigger per catalog entry of the given streams, each carrying the
     * entry's table, stream title and id, the inclusion type and the from/to range.
     */
    public void scheduleArchiveRetrieval(final Set<String> streamIds,
                                         final IcebergFilter.InclusionType inclusionType,
                                         final Instant from,
                                         final Instant to) {
        // The license is checked before anything is read or scheduled, so an invalid license
        // leaves no partial triggers behind.
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }
        final var jobDefinition = this.getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        try (Stream<CatalogEntry> catalogStream = catalogService.findByStreamIds(streamIds)) {
            // Entries without an Iceberg table are skipped silently, so streams with no archived
            // table produce no trigger and no error.
            catalogStream
                    .filter(catalogEntry -> Objects.nonNull(catalogEntry.icebergTableIdentifier()))
                    .forEach(catalogEntry -> {
                        jobTriggerService.create(JobTriggerDto.builder()
                                                              .jobDefinitionType("data-warehouse-retrieval-v1")
                                                              .jobDefinitionId(Objects.requireNonNull(
                                                                      jobDefinition.id(),
                                                                      "Job definition ID cannot be null"))
                                                              .data(DataWarehouseRetrievalJob.Data.create(catalogEntry.icebergTableIdentifier(),
                                                                                                          catalogEntry.lastKnownStreamTitle(),
                                                                                                          from,
                                                                                                          to,
                                                                                                          catalogEntry.streamId(),
                                                                                                          inclusionType))
                                                              .schedule(OnceJobSchedule.create())
                                                              .build());
                    });
        }
    }

    /**
     * Schedules a single manual optimize run for one stream. A targetFileSizeBytes or
     * retainLastNumSnapshots of zero or less is sent as null, leaving that setting unset in the
     * job data; for example 0 and -1 both become null while 536870912 is passed through. A null or
     * empty duration string also gives null, while a text such as "P7D" is parsed by
     * Duration.parse into seven days.
     */
    public void scheduleDataOptimize(final String streamId,
                                     final String actionString,
                                     final long targetFileSizeBytes,
                                     final int retainLastNumSnapshots,
                                     final String expireSnapshotsOlderThanString) {
        final var jobDefinition = this.getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        // The entry is looked up only to reject unknown streams; its contents are not used, and
        // the job receives just the stream id.
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isEmpty()) {
            throw new IllegalStateException(StringUtils.f("No Data Warehouse catalog entry found for stream %s", streamId));
        }
        final Duration expireSnapshotsOlderThan;
        if (!Strings.isNullOrEmpty(expireSnapshotsOlderThanString)) {
            try {
                expireSnapshotsOlderThan = Duration.parse(expireSnapshotsOlderThanString);
            } catch (DateTimeParseException e) {
                // The parse failure is rethrown as IllegalArgumentException with the cause
                // attached, so callers see a bad-input error rather than a date-time exception.
                throw new IllegalArgumentException("Couldn't parse duration", e);
            }
        } else {
            expireSnapshotsOlderThan = null;
        }
        final DataWarehouseOptimizeJob.Action action = DataWarehouseOptimizeJob.Action.fromString(actionString);

        // isScheduled(false) marks this as a user-started run, which getDataWareHouseJobProgress
        // later reports through the penultimate progress flag.
        jobTriggerService.create(JobTriggerDto.builder()
                                              .jobDefinitionType("data-warehouse-optimize-v1")
                                              .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(),
                                                                                      "Job definition ID cannot be null"))
                                              .data(DataWarehouseOptimizeJob.Data.builder()
                                                                                 .action(action)
                                                                                 .streamId(streamId)
                                                                                 .isScheduled(false)
                                                                                 .targetFileSizeBytes(targetFileSizeBytes > 0
                                                                                                              ? targetFileSizeBytes
                                                                                                              : null)
                                                                                 .retainLastNumSnapshots(retainLastNumSnapshots > 0
                                                                                                                 ? retainLastNumSnapshots
                                                                                                                 : null)
                                                                                 .expireSnapshotsOlderThan(
                                                                                         expireSnapshotsOlderThan)
                                                                                 .build())
                                              .schedule(OnceJobSchedule.create())
                                              .build());

    }

    /**
     * Keeps at most one recurring optimize trigger in line with the config: it is deleted when no
     * backend is active or optimizing is off, and otherwise created if missing and overwritten
     * with a fresh next time, data and interval.
     */
    public void scheduleAutomaticOptimize(final DataWarehouseConfig config) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        final String jobDefinitionId = Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null");
        // A fixed trigger ID lets every call address the same stored trigger, so enabling twice
        // does not create a second recurring job and disabling finds the one to delete.
        final String triggerId = "66cf617e78917f2a1d97ee6f";

        if (config.activeBackend() == null || !config.optimizeJobEnabled()) {
            LOG.info("Disable scheduling of the optimize job");
            jobTriggerService.delete(triggerId);
        } else {
            final var interval = config.optimizeJobInterval();
            // The first run is one interval from now in UTC; Ints.saturatedCast clamps the seconds
            // to the int range, so an interval beyond Integer.MAX_VALUE seconds starts at the
            // clamp instead of overflowing. A one-day interval gives now plus 86400 seconds.
            final DateTime nextTime = DateTime.now(DateTimeZone.UTC).plusSeconds(Ints.saturatedCast(interval.toSeconds()));
            LOG.info("Enable scheduling of the optimize job with interval <{}>", interval);
            // The scheduled run uses the ALL action with no stream id, taking the file size from
            // the config and snapshot retention from the Iceberg configuration.
            final DataWarehouseOptimizeJob.Data triggerData = DataWarehouseOptimizeJob.Data.builder()
                                                         .action(DataWarehouseOptimizeJob.Action.ALL)
                                                         .isScheduled(true)
                                                         .targetFileSizeBytes(config.icebergTargetFileSize())
                                                         .retainLastNumSnapshots(icebergConfiguration.retainLastNumSnapshots())
                                                         .expireSnapshotsOlderThan(icebergConfiguration
                                                                                           .expireSnapshotsOlderThan())
                                                         .build();
            // The interval is stored in whole seconds, so any fraction of a second in the
            // configured duration is dropped.
            final IntervalJobSchedule triggerSchedule = IntervalJobSchedule.builder()
                                                                           .interval(interval.getSeconds())
                                                                           .unit(TimeUnit.SECONDS)
                                                                           .build();

            // getOrCreate returns the existing trigger when one with this ID exists, so the update
            // below is needed to apply changed settings to it.
            final JobTriggerDto trigger = jobTriggerService.getOrCreate(JobTriggerDto.builder()
                                                                                     .id(triggerId)
                                                                                     .jobDefinitionType(jobDefinition.config()
                                                                                                                     .type())
                                                                                     .jobDefinitionId(jobDefinitionId)
                                                                                     .nextTime(
                                                                                             nextTime)
                                                                                     .data(triggerData)
                                                                                     .schedule(
                                                                                             triggerSchedule)
                                                                                     .build());

            // Overwrites next time, data and schedule on the stored trigger while keeping its
            // other fields such as status and lock.
            jobTriggerService.update(trigger.toBuilder()
                                            .nextTime(
                                                    nextTime)
                                            .data(triggerData)
                                            .schedule(
                                                    triggerSchedule)
                                            .build());
        }
    }

    /**
     * Reports every trigger of the retrieval, deletion and optimize definitions, optionally
     * limited to one stream. Calling it creates any of the three definitions that do not exist
     * yet.
     */
    public List<DataWarehouseJobProgress> getProgress(@Nullable String restrictToStreamId) {
        final var retrievalJobDefinition = this.getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        final var deletionJobDefinition = this.getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);
        final var optimizeJobDefinition = this.getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        // Triggers are matched by definition id, so any trigger attached to one of the three
        // definitions is returned.
        DBQuery.Query query = DBQuery.or(DBQuery.is("job_definition_id", retrievalJobDefinition.id()),
                                         DBQuery.is("job_definition_id", deletionJobDefinition.id()),
                                         DBQuery.is("job_definition_id", optimizeJobDefinition.id()));
        // The stream filter matches on data.stream_id inside the trigger data, so triggers whose
        // stored data has no such value do not match it.
        if (Objects.nonNull(restrictToStreamId)) {
            query = DBQuery.and(query,
                                DBQuery.is("data.stream_id", restrictToStreamId));
        }

        // Triggers without data are dropped first because the conversion reads the data with
        // get().
        return jobTriggerService.findByQuery(query)
                                .stream()
                                .filter(trigger -> trigger.data().isPresent())
                                .map(this::getDataWareHouseJobProgress)
                                .toList();
    }

    private DataWarehouseJobProgress getDataWareHouseJobProgress(final JobTriggerDto trigger) {
        // The pattern match picks the progress layout by the concrete data type; a retrieval lists
        // one target named archive name, dot, stream id.
        if (trigger.data().get() instanceof DataWarehouseRetrievalJob.Data data) {
            return new DataWarehouseJobProgress(trigger.id(),
                                                DataWarehouseJobProgress.JobType.RESTORE,
                                                null,
                                                List.of(data.archiveName() + "." + data.streamId()),
                                                data.timestampFrom(),
                                                data.timestampTo(),
                                                trigger.status(),
                                                trigger.lock().progress(),
                                                trigger.triggeredAt().orElse(trigger.nextTime()),
                                                trigger.nextTime(),
                                                true,
                                                true,
                                                data.streamId());
        } else if (trigger.data().get() instanceof DataWarehouseDeletionJob.Data deletionData) {
            // A deletion lists its targets as shortened table identifiers and carries no stream
            // id.
            return new DataWarehouseJobProgress(trigger.id(),
                                                DataWarehouseJobProgress.JobType.DELETE,
                                                null,
                                                getShortenedTableIdentifiers(deletionData.tableIdentifiers()),
                                                deletionData.timestampFrom(),
                                                deletionData.timestampTo(),
                                                trigger.status(),
                                                trigger.lock().progress(),
                                                trigger.triggeredAt().orElse(trigger.nextTime()),
                                                trigger.nextTime(),
                                                true,
                                                true,
                                                null);
        } else if (trigger.data().get() instanceof DataWarehouseOptimizeJob.Data optimizeData) {
            // The stream label is built from the current catalog entry, title then id; it falls
            // back to "unknown-stream" when the job has a stream id whose entry no longer exists.
            final String streamName = optimizeData.streamId()
                                                  .flatMap(catalogService::findByStreamId)
                                                  .map(entry -> StringUtils.f("%s.%s",
                                                                              entry.lastKnownStreamTitle(),
                                                                              entry.streamId()))
                                                  .orElse("unknown-stream");
            // Optimize data has no time range, so both bounds are the current instant. Jobs
            // without a stream id, such as the recurring one, list no targets, and the penultimate
            // flag is false only for scheduled runs.
            return new DataWarehouseJobProgress(trigger.id(),
                                                DataWarehouseJobProgress.JobType.OPTIMIZE,
                                                optimizeData.action().toString(),
                                                optimizeData.streamId().isPresent()
                                                        ? List.of(streamName)
                                                        : List.of(),
                                                Instant.now(),
                                                Instant.now(),
                                                trigger.status(),
                                                trigger.lock().progress(),
                                                trigger.triggeredAt().orElse(trigger.nextTime()),
                                                trigger.nextTime(),
                                                true,
                                                !optimizeData.isScheduled(),
                                                null);
        }
        // Reached when the trigger data is none of the three known types.
        throw new IllegalStateException("Data Warehouse job with wrong definition found");
    }

    /**
     * Builds the base name from the archive name and the current epoch milliseconds, so archive
     * "x" at 1000 ms gives "data-warehouse-x_1000", and the index tools derive the final name for
     * the archive index set. Two calls in the same millisecond give the same base.
     */
    public String getRestoredIndexName(final String archiveName) {
        return this.indexTools.restoredIndexName("data-warehouse-" + archiveName + "_" + Instant.now().toEpochMilli(),
                                                 this.getArchiveIndexSet());
    }

    /**
     * Cancels a trigger only when its id matches and its data type is one of the three data
     * warehouse job types; otherwise the result comes straight from cancelTriggerByQuery. A string
     * that is not a valid ObjectId makes the ObjectId constructor throw IllegalArgumentException.
     */
    public Optional<JobTriggerDto> cancelJob(final String jobTriggerId) {
        DBQuery.Query query = DBQuery.and(DBQuery.is("_id", new ObjectId(jobTriggerId)),
                                          DBQuery.or(DBQuery.is("data.type",
                                                                "data-warehouse-retrieval-v1"),
                                                     DBQuery.is("data.type",
                                                                "data-warehouse-delete-v1"),
                                                     DBQuery.is("data.type",
                                                                "data-warehouse-optimize-v1")));
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Fails with IllegalArgumentException when the stream has no catalog entry, before any index
     * is touched.
     */
    public void deleteRestoredArchive(final String streamId, final String restoredOperationId) {
        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);

        optionalCatalogEntry.ifPresentOrElse(catalogEntry -> deleteRestoredIndices(catalogEntry,
                                                                                   restoredOperationId),
                                             () -> {
                                                 throw new IllegalArgumentException(
                                                         "No existing archive found for stream id: " + streamId);
                                             });
    }

    /**
     * Deletes the indices of one restore operation of the entry and then removes that operation
     * from the catalog entry. A null restore history counts as empty, and an unknown id throws
     * IllegalArgumentException without deleting anything.
     */
    private void deleteRestoredIndices(final CatalogEntry catalogEntry, final String restoredOperationId) {
        // Only the first operation with the given id is used if several share it.
        final Optional<CatalogEntry.RestoreOperation> restoreOperation = CollectionUtils.emptyIfNull(catalogEntry.restoreHistory())
                                                                        .stream()
                                                                        .filter(rh -> rh.id()
                                                                                        .equals(restoredOperationId))
                                                                        .findFirst();
        restoreOperation.ifPresentOrElse(operation -> {
            operation.restoreIndices().forEach(index -> {
                // Indices that no longer exist are skipped, so a partly cleaned restore can still
                // be deleted.
                if (indices.exists(index.indexName())) {
                    indices.delete(index.indexName());
                }
            });
            // The catalog record goes only after every index call has returned; if one throws, the
            // operation stays recorded.
            catalogService.removeRestoreOperation(catalogEntry.streamId(), operation);
        }, () -> {
            throw new IllegalArgumentException("No restore operation found with ID: " + restoredOperationId);
        });
    }
}
