/*
 * Coordinates Data Lake archive operations across the catalog, the job scheduler and the search
 * indices. Read methods page catalog entries through DataLakeCatalogService and attach stream
 * titles from the stream cache. Write methods first look up or create the deletion, optimize or
 * retrieval job definition, then create or update a job trigger carrying the job data, so the
 * actual work runs later in the scheduler. Progress reporting and cancellation query the same
 * trigger store by definition ID or data type, while restored indices are removed directly through
 * Indices before their retrieval result record.
 */
package org.zennoren.plugins.datalake;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datalake.archive.DataLakeDeletionJob;
import org.zennoren.plugins.datalake.archive.DataLakeOptimizeJob;
import org.zennoren.plugins.datalake.archive.DataLakeRetrievalJob;
import org.zennoren.plugins.datalake.iceberg.DataLakeIcebergConfiguration;
import org.zennoren.plugins.datalake.rest.DataLakeArchive;
import org.zennoren.plugins.datalake.rest.DataLakeStream;
import org.zennoren.plugins.datalake.rest.FilterTypeInfo;
import org.zennoren.plugins.securityapp.SecurityLicenseChecker;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

@Singleton
public class DataLakeService {
    private static final Logger LOG = LoggerFactory.getLogger(DataLakeService.class);
    /**
     * Message for the null check on a job definition's ID before it goes into a trigger; a missing
     * ID surfaces as a NullPointerException with this text.
     */
    public static final String JOB_DEFINITION_ID_CANNOT_BE_NULL = "Job definition ID cannot be null";

    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataLakeCatalogService catalogService;
    private final DataLakeIcebergConfiguration icebergConfiguration;

    /**
     * Used only to remove restored indices when a retrieval is deleted.
     */
    private final Indices indices;

    /**
     * Decides whether the license-bound "associated_assets" filter is offered by
     * getFilterableFields.
     */
    private final SecurityLicenseChecker securityLicenseChecker;
    private final DataLakeRetrievalResultService retrievalResultService;
    private final StreamService streamService;

    @Inject
    public DataLakeService(DBJobDefinitionService jobDefinitionService,
                           DBJobTriggerService jobTriggerService,
                           DataLakeCatalogService catalogService,
                           DataLakeIcebergConfiguration icebergConfiguration,
                           final Indices indices,
                           SecurityLicenseChecker securityLicenseChecker,
                           DataLakeRetrievalResultService retrievalResultRepository,
                           StreamService streamService) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.icebergConfiguration = icebergConfiguration;
        this.indices = indices;
        this.securityLicenseChecker = securityLicenseChecker;
        this.retrievalResultService = retrievalResultRepository;
        this.streamService = streamService;
    }

    /**
     * Builds short labels for deletion progress, keeping input order. A namespace with more than
     * two levels yields levels 1 and 2 joined by a dot, dropping level 0, deeper levels and the
     * table name: namespace a.b.c with table t gives "b.c". With two or fewer levels the
     * identifier's full string form is kept.
     */
    public static List<String> getShortenedTableIdentifiers(List<TableIdentifier> tableIdentifiers) {
        return tableIdentifiers.stream()
                .map(namespaceTable -> {
                    if (namespaceTable.namespace().length() > 2) {
                        // drop the first namespace level and keep the next two
                        return namespaceTable.namespace().level(1) + "." + namespaceTable.namespace().level(2);
                    }
                    return namespaceTable.toString();
                })
                .toList();
    }

    /**
     * Returns one page of archives: the query string becomes a Mongo filter over the archive's
     * entity attributes, and the permission predicate, sort, page and page size go to the catalog
     * search. Each entry is converted with its stream title, and the response echoes the request's
     * query, sort field and order with the page's pagination and total.
     */
    public PageListResponse<DataLakeArchive> getArchives(final Predicate<String> streamPermissionPredicate,
                                                         final PaginationParameters paginationParams) {
        // use the collection mapped attribute fields from the DataLakeArchive
        final Bson dbQuery = new DbQueryCreator(DataLakeArchive.STREAM_ID, DataLakeArchive.ENTITY_ATTRIBUTES)
                                    .createDbQuery(List.of(), paginationParams.getQuery());
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(paginationParams.getSortBy());
        final var catalogEntries = catalogService.find(streamPermissionPredicate, dbQuery, dbSort, paginationParams.getPage(), paginationParams.getPerPage());
        final var archives = catalogEntries.stream()
                .map(catalogEntry -> DataLakeArchive.fromCatalogEntry(catalogEntry, resolveStreamTitle(catalogEntry.streamId())))
                .toList();
        return PageListResponse.create(paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                archives,
                DataLakeArchive.ENTITY_ATTRIBUTES,
                DataLakeArchive.ENTITY_DEFAULTS);
    }

    /**
     * Same flow as getArchives but yields stream rows; the filter is built from the archive's
     * attributes while the returned attribute metadata is the stream's.
     */
    public PageListResponse<DataLakeStream> getArchiveStreams(final Predicate<String> streamPermissionPredicate,
                                                              final PaginationParameters paginationParams) {
        // use the collection mapped attribute fields from the DataLakeArchive
        final Bson dbQuery = new DbQueryCreator(DataLakeArchive.STREAM_ID, DataLakeArchive.ENTITY_ATTRIBUTES)
                                    .createDbQuery(List.of(), paginationParams.getQuery());
        // A blank sort field falls back to the stream default for the database sort only; the
        // response still echoes the caller's original, possibly blank, sort field.
        String sortBy = StringUtils.defaultIfBlank(paginationParams.getSortBy(), DataLakeStream.DEFAULT_SORT_FIELD);
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder()).toBsonSort(sortBy);
        final var catalogEntries = catalogService.find(streamPermissionPredicate, dbQuery, dbSort, paginationParams.getPage(), paginationParams.getPerPage());
        final var dataLakeStreams = catalogEntries.stream()
                .map(entry -> DataLakeStream.fromCatalogEntry(entry, resolveStreamTitle(entry.streamId())))
                .toList();
        return PageListResponse.create(paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                dataLakeStreams,
                DataLakeStream.ENTITY_ATTRIBUTES,
                DataLakeStream.ENTITY_DEFAULTS);
    }

    /**
     * A null title from the cache is shown as "Unknown Stream", so conversions never receive a
     * null title.
     */
    private String resolveStreamTitle(String streamId) {
        return Optional.ofNullable(streamService.streamTitleFromCache(streamId))
                .orElse("Unknown Stream");
    }

    public Optional<DataLakeArchive> getArchiveByStreamId(String streamId) {
        return catalogService.findByStreamId(streamId)
                .map(entry -> DataLakeArchive.fromCatalogEntry(entry, resolveStreamTitle(entry.streamId())));
    }

    /**
     * Schedules deletion for the given streams as one one-off trigger. Table identifiers are
     * gathered from every matching entry whether or not fullDelete is set, and from and to, either
     * possibly null, bound the range given to the job. With fullDelete each catalog entry is
     * removed right away, after its restored indices when wipeRestores is also set.
     */
    public void scheduleArchiveDeletions(List<String> streamIds, @Nullable Instant from, @Nullable Instant to, boolean fullDelete, boolean wipeRestores) {
        // create a delete job (for possibly asynchronous data removal) and remove Data Lake archives from catalog
        final var jobDefinition = getArchiveJobDefinition(DataLakeDeletionJob.DEFINITION_INSTANCE);
        // The catalog stream is closed by try-with-resources; an exception inside the loop
        // propagates before the trigger is created.
        try (final var stream = catalogService.findByStreamIds(streamIds)) {
            List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            stream.forEach(catalogEntry -> {
                TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                // Entries without an Iceberg table identifier are left out of the job but can
                // still be deleted from the catalog below.
                if (Objects.nonNull(tableIdentifier)) {
                    tableIdentifiers.add(tableIdentifier);
                }
                if (fullDelete) {
                    // Each restore history record is removed by its ID through
                    // deleteRestoredIndices, which deletes its indices and retrieval result.
                    if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                        catalogEntry.restoreHistory().forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                    }

                    catalogService.delete(catalogEntry);
                }
            });

            // One trigger covers all collected tables; with no matching entries it is still
            // created, with an empty identifier list.
            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType(DataLakeDeletionJob.TYPE_NAME)
                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), JOB_DEFINITION_ID_CANNOT_BE_NULL))
                    .data(DataLakeDeletionJob.Data.create(tableIdentifiers, from, to, fullDelete, streamIds))
                    .schedule(OnceJobSchedule.create())
                    .build());
        }
    }

    /**
     * Looks up the stored definition matching the template or creates it, so callers can schedule
     * before any definition exists; a null result fails with NullPointerException.
     */
    private JobDefinitionDto getArchiveJobDefinition(final JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(jobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Schedules a one-off optimize run for one stream, marked as not scheduled so progress reports
     * it as one-off. Without a catalog entry for the stream, IllegalStateException is thrown
     * before any trigger exists.
     */
    public void scheduleDataOptimize(String streamId,
                                     String actionString,
                                     long targetFileSizeBytes,
                                     int retainLastNumSnapshots,
                                     String expireSnapshotsOlderThanString) {
        final var jobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);

        var optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isEmpty()) {
            throw new IllegalStateException(f("No Data Lake catalog entry found for stream %s", streamId));
        }

        final Duration expireSnapshotsOlderThan;
        // The retention age uses ISO-8601 duration syntax, e.g. "P7D" for seven days or "PT12H"
        // for twelve hours; null or empty leaves it unset, and a malformed string becomes
        // IllegalArgumentException.
        if (!Strings.isNullOrEmpty(expireSnapshotsOlderThanString)) {
            try {
                expireSnapshotsOlderThan = Duration.parse(expireSnapshotsOlderThanString);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Couldn't parse duration", e);
            }
        } else {
            expireSnapshotsOlderThan = null;
        }

        final DataLakeOptimizeJob.Action action = DataLakeOptimizeJob.Action.fromString(actionString);

        // A zero or negative file size or snapshot count is passed as null, so targetFileSizeBytes
        // 0 leaves the size unset in the job data.
        jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType(DataLakeOptimizeJob.TYPE_NAME)
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), JOB_DEFINITION_ID_CANNOT_BE_NULL))
                .data(DataLakeOptimizeJob.Data.builder()
                        .action(action)
                        .streamId(streamId)
                        .isScheduled(false)
                        .targetFileSizeBytes(targetFileSizeBytes > 0 ? targetFileSizeBytes : null)
                        .retainLastNumSnapshots(retainLastNumSnapshots > 0 ? retainLastNumSnapshots : null)
                        .expireSnapshotsOlderThan(expireSnapshotsOlderThan)
                        .build())
                .schedule(OnceJobSchedule.create())
                .build());
    }
    /**
     * Creates, refreshes or removes the recurring optimize trigger to match the configuration.
     * While a backend is active and the optimize job is enabled, the trigger with the fixed ID is
     * fetched or created and overwritten with a first run one interval from now, the interval
     * schedule and data for all actions. Otherwise the trigger with that ID is deleted.
     */
    public void scheduleAutomaticOptimize(DataLakeConfig config) {
        final var jobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);
        // The definition is resolved even when scheduling is disabled, so every call also ensures
        // the optimize definition exists.
        final var jobDefinitionId = Objects.requireNonNull(jobDefinition.id(), JOB_DEFINITION_ID_CANNOT_BE_NULL);

        // fixed trigger ID, so the automatic optimize trigger exists at most once
        final var triggerId = DataLakeOptimizeJob.INTERNAL_TRIGGER_ID;

        if (config.activeBackend() != null && config.optimizeJobEnabled()) {
            final var interval = config.optimizeJobInterval();
            // The interval in seconds is clamped to the int range for the Joda call: one day gives
            // now plus 86400 seconds, while anything above 2147483647 seconds is cut to that
            // value.
            var nextTime = DateTime.now(DateTimeZone.UTC).plusSeconds(Ints.saturatedCast(interval.toSeconds()));

            LOG.info("Enable scheduling of the optimize job with interval <{}>", interval);

            var triggerData = DataLakeOptimizeJob.Data
                    .builder()
                    .action(DataLakeOptimizeJob.Action.ALL)
                    .isScheduled(true)
                    .targetFileSizeBytes(config.icebergTargetFileSize())
                    .retainLastNumSnapshots(this.icebergConfiguration.retainLastNumSnapshots())
                    .expireSnapshotsOlderThan(this.icebergConfiguration.expireSnapshotsOlderThan())
                    .build();

            // Duration.toSeconds drops any fraction, so an interval of 90.5 seconds repeats every
            // 90 seconds.
            var triggerSchedule = IntervalJobSchedule
                    .builder()
                    .interval(interval.toSeconds())
                    .unit(TimeUnit.SECONDS)
                    .build();

            var trigger = jobTriggerService
                    .getOrCreate(JobTriggerDto
                            .builder()
                            .id(triggerId)
                            .jobDefinitionType(jobDefinition.config().type())
                            .jobDefinitionId(jobDefinitionId)
                            .nextTime(nextTime)
                            .data(triggerData)
                            .schedule(triggerSchedule)
                            .build());

            // an existing trigger gets the current schedule and data
            trigger = trigger
                    .toBuilder()
                    .nextTime(nextTime)
                    .data(triggerData)
                    .schedule(triggerSchedule)
                    .build();

            // Persisting after getOrCreate means each call restarts the countdown at now plus the
            // interval, even if the stored next time was sooner.
            jobTriggerService.update(trigger);
        } else {
            LOG.info("Disable scheduling of the optimize job");
            jobTriggerService.delete(triggerId);
        }
    }

    /**
     * Lists progress for retrieval, deletion and optimize triggers, optionally only those whose
     * data.stream_id equals the given stream. Resolving the three definitions creates any that are
     * missing, and their IDs form the OR filter. Triggers without data are skipped; a trigger
     * whose data is none of the three job types makes the whole call fail with
     * IllegalStateException.
     */
    public List<DataLakeJobProgress> getProgress(@Nullable String restrictToStreamId) {
        final var retrievalJobDefinition = getArchiveJobDefinition(DataLakeRetrievalJob.DEFINITION_INSTANCE);
        final var deletionJobDefinition = getArchiveJobDefinition(DataLakeDeletionJob.DEFINITION_INSTANCE);
        final var optimizeJobDefinition = getArchiveJobDefinition(DataLakeOptimizeJob.DEFINITION_INSTANCE);
        Bson query = Filters.or(
                Filters.eq("job_definition_id", retrievalJobDefinition.id()),
                Filters.eq("job_definition_id", deletionJobDefinition.id()),
                Filters.eq("job_definition_id", optimizeJobDefinition.id())
        );

        if (Objects.nonNull(restrictToStreamId)) {
            query = Filters.and(query, Filters.eq("data.stream_id", restrictToStreamId));
        }

        try (Stream<JobTriggerDto> stream = jobTriggerService.streamByQuery(query)) {
            return stream.filter(trigger -> trigger.data().isPresent()).map(this::getDataLakeJobProgress).toList();
        }
    }

    /**
     * Maps one trigger to a progress record by the type of its data; the start time is
     * triggeredAt, or the trigger's next time when triggeredAt is empty.
     */
    private DataLakeJobProgress getDataLakeJobProgress(JobTriggerDto trigger) {
        if (trigger.data().get() instanceof DataLakeRetrievalJob.Data data) {
            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.RESTORE,
                    null,
                    List.of(data.name()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true, // Restore jobs are always one-off
                    List.of(data.streamId())
            );
        } else if (trigger.data().get() instanceof DataLakeDeletionJob.Data data) {
            // A deletion lists the shortened table identifiers and all stream IDs it was created
            // for.
            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.DELETE,
                    null,
                    getShortenedTableIdentifiers(data.tableIdentifiers()),
                    data.timestampFrom(),
                    data.timestampTo(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    true,
                    data.streamIds()
            );
        } else if (trigger.data().get() instanceof DataLakeOptimizeJob.Data data) {
            // The target reads "<title>.<streamId>" when the stream has a catalog entry and
            // "unknown-stream" otherwise; without a stream ID the target list is empty. Both
            // timestamps are the current time, and the one-off flag is the inverse of isScheduled,
            // false for the automatic trigger.
            var streamName = data.streamId()
                    .flatMap(catalogService::findByStreamId)
                    .map(entry -> f("%s.%s", resolveStreamTitle(entry.streamId()), entry.streamId()))
                    .orElse("unknown-stream");
            return new DataLakeJobProgress(
                    trigger.id(),
                    DataLakeJobProgress.JobType.OPTIMIZE,
                    data.action().toString(),
                    data.streamId().isPresent() ? List.of(streamName) : List.of(),
                    Instant.now(),
                    Instant.now(),
                    trigger.status(),
                    trigger.lock().progress(),
                    trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(),
                    true,
                    !data.isScheduled(),
                    data.streamId().stream().toList()
            );
        } else {
            throw new IllegalStateException("Data Lake job with wrong definition found");
        }
    }

    /**
     * Cancels by ID only when the trigger's data type is one of the three Data Lake job types, so
     * other jobs' triggers are never matched; the result is whatever cancelTriggerByQuery returns.
     */
    public Optional<JobTriggerDto> cancelJob(String jobTriggerId) {
        Bson query = Filters.and(
                MongoUtils.idEq(jobTriggerId),
                Filters.or(
                        Filters.eq("data.type", DataLakeRetrievalJob.TYPE_NAME),
                        Filters.eq("data.type", DataLakeDeletionJob.TYPE_NAME),
                        Filters.eq("data.type", DataLakeOptimizeJob.TYPE_NAME)
                )
        );
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Implements deleting retrieved/restored archive indices of the given stream in OpenSearch and removing the retrieval result.
     */
    public void deleteRestoredArchive(final String streamId, final String restoredOperationId) {
        // An unknown ID, or one of another stream, throws IllegalArgumentException instead of doing nothing.
        final Optional<DataLakeRetrievalResult> optionalRetrieval = retrievalResultService.getRetrievalResult(restoredOperationId)
                .filter(retrieval -> streamId.equals(retrieval.streamId()));
        // On a match, deleteRetrieval removes the restored indices first and then the retrieval
        // record.
        optionalRetrieval.ifPresentOrElse(this::deleteRetrieval, () -> {
            throw new IllegalArgumentException("No retrieval found for retrieval id: " + restoredOperationId);
        });
    }

    /**
     * Returns all known filter types, minus "associated_assets" without a valid security license.
     * ALL_FILTERS is copied first so the shared map is not changed, and the list order follows the
     * HashMap, which is not defined.
     */
    public List<FilterTypeInfo> getFilterableFields() {
        final boolean hasValidSecurityLicense = securityLicenseChecker.hasValidLicense();
        final Map<String, FilterTypeInfo> filterTypeInfoMap = new HashMap<>(FilterTypeInfo.ALL_FILTERS);

        if (!hasValidSecurityLicense) {
            filterTypeInfoMap.remove("associated_assets");
        }

        return new ArrayList<>(filterTypeInfoMap.values());
    }

    /**
     * Finds the first restore history record with the given ID and deletes it through
     * deleteRetrieval; an ID absent from the history throws IllegalArgumentException.
     */
    private void deleteRestoredIndices(CatalogEntry catalogEntry, String restoredOperationId) {
        final var restoreOperation = catalogEntry.restoreHistory().stream()
                .filter(rh -> rh.id().equals(restoredOperationId))
                .findFirst();

        restoreOperation.ifPresentOrElse(this::deleteRetrieval, () -> {
            throw new IllegalArgumentException("No restore operation found with ID: " + restoredOperationId);
        });
    }

    /**
     * Deletes each restored index that still exists, skipping ones already gone, then removes the
     * retrieval result; if an index deletion throws, the result record stays.
     */
    public void deleteRetrieval(DataLakeRetrievalResult retrieval) {
        retrieval.restoreIndices().forEach(index -> {
            if (indices.exists(index.indexName())) {
                indices.delete(index.indexName());
            }
        });
        retrievalResultService.removeRetrievalResult(retrieval);
    }

}
