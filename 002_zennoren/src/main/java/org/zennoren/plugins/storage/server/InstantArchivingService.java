/*
 * Manages instant archives: it pages catalog entries out as REST models, schedules one-shot
 * deletion and restore triggers in the job scheduler, reports and cancels those triggers,
 * estimates restore sizes from Iceberg tables, and deletes indices created by restores. Catalog
 * entries come from InstantArchivingCatalogService. Each entry's restore history records which
 * indices a restore produced, and deleting those indices also removes the operation from that
 * history. Scheduling and progress queries first find or create the matching job definition, so
 * trigger creation and lookups always use its id.
 */
package org.zennoren.plugins.storage.server;

import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.storage.common.iceberg.IcebergCatalog;
import org.zennoren.plugins.storage.server.archive.InstantArchivingDeletionJob;
import org.zennoren.plugins.storage.server.archive.InstantArchivingReader;
import org.zennoren.plugins.storage.server.archive.InstantArchivingRestoreJob;
import org.zennoren.plugins.storage.server.archive.SizeEstimate;
import org.zennoren.plugins.storage.server.rest.InstantArchive;
import org.zennoren.scheduler.DBCustomJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mongodb.client.model.Filters.in;
import static java.util.Objects.requireNonNull;
import static org.graylog2.shared.utilities.StringUtils.f;
import static org.mongojack.DBQuery.and;
import static org.mongojack.DBQuery.is;
import static org.mongojack.DBQuery.or;

@Singleton
public class InstantArchivingService {
    private static final Logger LOG = LoggerFactory.getLogger(InstantArchivingService.class);

    private final IcebergCatalog icebergCatalog;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBCustomJobDefinitionService customJobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final InstantArchivingCatalogService catalogService;
    private final InstantArchivingReader instantArchivingReader;
    private final Indices indices;

    @Inject
    public InstantArchivingService(IcebergCatalog icebergCatalog,
                                   ArchiveIndexSetProvider archiveIndexSetProvider,
                                   IndexTools indexTools,
                                   DBCustomJobDefinitionService customJobDefinitionService,
                                   DBJobTriggerService jobTriggerService,
                                   InstantArchivingCatalogService catalogService,
                                   InstantArchivingReader instantArchivingReader,
                                   Indices indices) {
        this.icebergCatalog = icebergCatalog;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.customJobDefinitionService = customJobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.instantArchivingReader = instantArchivingReader;
        this.indices = indices;
    }

    /**
     * The free-text query is turned into a Mongo filter with archive_name as the default search
     * field. Sorting is descending only when the order equals "desc", ignoring case; any other
     * value, including null, sorts ascending. The response total is read from the catalog page's
     * own pagination.
     */
    public PageListResponse<InstantArchive> getArchives(PaginationParameters paginationParams) {
        final var dbQuery = new DbQueryCreator("archive_name", InstantArchive.ENTITY_ATTRIBUTES)
                .createDbQuery(List.of(), paginationParams.getQuery());
        final var dbSort = "desc".equalsIgnoreCase(paginationParams.getOrder())
                ? Sorts.descending(paginationParams.getSortBy())
                : Sorts.ascending(paginationParams.getSortBy());
        var catalogEntries = catalogService.find(dbQuery, dbSort, paginationParams.getPage(), paginationParams.getPerPage());
        final List<InstantArchive> archives = catalogEntries.stream().map(this::getInstantArchiveFromEntry).toList();

        return PageListResponse.create(paginationParams.getQuery(),
                catalogEntries.pagination(),
                catalogEntries.pagination().total(),
                paginationParams.getSortBy(),
                paginationParams.getOrder(),
                archives,
                InstantArchive.ENTITY_ATTRIBUTES,
                InstantArchive.ENTITY_DEFAULTS);
    }

    /**
     * A missing record count becomes 0, while missing timestamps stay null. Present timestamps are
     * shown as UTC ZonedDateTimes.
     */
    private InstantArchive getInstantArchiveFromEntry(CatalogEntry entry) {
        return new InstantArchive(entry.id(), entry.archiveConfigId(), entry.archiveName(),
                Optional.ofNullable(entry.recordCount()).orElse(0L),
                Optional.ofNullable(entry.minTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
                Optional.ofNullable(entry.maxTimestamp()).map(ts -> ts.atZone(ZoneOffset.UTC)).orElse(null),
                entry.restoreHistory(), entry.streamMap());
    }

    public InstantArchive getArchive(final String archiveId) {
        final Optional<CatalogEntry> byId = catalogService.findById(archiveId);
        if (byId.isPresent()) {
            return getInstantArchiveFromEntry(byId.get());
        }
        // An unknown id is reported as a bad request rather than as not found.
        throw new BadRequestException("Can not find archive with id: " + archiveId);
    }

    /**
     * Table-backed archives are deleted by one background trigger that covers all of them. Catalog
     * entries without a table are handled inline and are only removed on a full delete.
     */
    public void scheduleArchiveDeletions(final List<String> archives, @Nullable Instant from, @Nullable Instant to,
                                         boolean fullDelete, final boolean wipeRestores) {
        final var jobDefinition = getArchiveJobDefinition(InstantArchivingDeletionJob.DEFINITION_INSTANCE);

        var entries = catalogService.find(archives);
        // Null results are dropped before counting. If even one requested id is missing, the
        // method throws before any restore, trigger or catalog entry is touched.
        List<CatalogEntry> catalogEntries = entries.filter(Objects::nonNull).toList();

        if (catalogEntries.size() != archives.size()) {
            throw new BadRequestException("Not all requested archives have been found in the catalog");
        }

        // Each restore operation's indices are dropped and the operation is removed from the
        // catalog. An operation id that cannot be found throws a BadRequestException and stops the
        // remaining work.
        if (fullDelete && wipeRestores) {
            catalogEntries.forEach(e -> {
                if (e.restoreHistory() != null) {
                    e.restoreHistory().forEach(ro -> deleteRestoredIndices(e, ro.id()));
                }
            });
            // The entries are re-read because removing restore operations changed the stored
            // history. With the stale list, table-less entries would still look as if they had
            // restores and would be kept by deleteEmptyCatalogEntries.
            catalogEntries = catalogService.find(archives).filter(Objects::nonNull).toList();
        }

        final List<TableIdentifier> entriesWithTable = catalogEntries.stream()
                .map(CatalogEntry::icebergTableIdentifier).filter(Objects::nonNull).toList();
        // When no entry has an Iceberg table, no trigger is created at all. The from/to range and
        // the fullDelete flag travel in the trigger data to the deletion job.
        if (!entriesWithTable.isEmpty()) {
            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType("instant-archiving-delete-v1")
                    .jobDefinitionId(requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                    .data(InstantArchivingDeletionJob.Data.create(entriesWithTable, from, to, fullDelete))
                    .schedule(OnceJobSchedule.create())
                    .build());
        }

        if (fullDelete) {
            // Only entries without a table are removed here, and only if their restore history is
            // empty. For example, with wipeRestores false, a table-less entry that still has one
            // restore is kept.
            deleteEmptyCatalogEntries(catalogEntries.stream().filter(e -> e.icebergTableIdentifier() == null).toList());
        }
    }

    private void deleteEmptyCatalogEntries(List<CatalogEntry> entries) {
        // A null restore history counts as empty, so such entries are deleted too.
        entries.stream().filter(e -> CollectionUtils.isEmpty(e.restoreHistory())).forEach(catalogService::delete);
    }

    private JobDefinitionDto getArchiveJobDefinition(JobDefinitionDto definitionDto) {
        // findOrCreate returning null fails here with a NullPointerException.
        return requireNonNull(customJobDefinitionService.findOrCreate(definitionDto));
    }

    private IndexSet getArchiveIndexSet() {
        // Fails when no archive index set is configured; getRestoredIndexName depends on this.
        return archiveIndexSetProvider.get().orElseThrow(() ->
                new IllegalStateException("Unable to find target index set for archive restore."));
    }

    /**
     * Unlike deletion, ids without a catalog entry and entries without a table are silently
     * skipped. Each remaining archive gets its own one-shot trigger carrying the range, stream
     * filter and batch size. An id that is not a valid ObjectId hex string makes new ObjectId
     * throw before anything is scheduled.
     */
    public void scheduleArchiveRestores(Collection<String> archives, Instant from, Instant to, Set<String> streamFilter, int batchSize) {
        final var jobDefinition = getArchiveJobDefinition(InstantArchivingRestoreJob.DEFINITION_INSTANCE);

        final var archiveIds = archives.stream().map(ObjectId::new).toList();
        StreamSupport.stream(catalogService.find(in("_id", archiveIds)).spliterator(), false)
                // Skip entries without an iceberg table.
                .filter(e -> e.icebergTableIdentifier() != null)
                .forEach(catalogEntry -> {
                    jobTriggerService.create(JobTriggerDto.builder()
                            .jobDefinitionType("instant-archiving-restore-v1")
                            .jobDefinitionId(requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                            .data(InstantArchivingRestoreJob.Data.create(catalogEntry.icebergTableIdentifier(),
                                    catalogEntry.id(), catalogEntry.archiveName(), from, to, streamFilter, batchSize))
                            .schedule(OnceJobSchedule.create())
                            .build());
                });
    }

    /**
     * Returns triggers of both the restore and deletion definitions. Triggers without data are
     * skipped, because the mapper reads the data unconditionally.
     */
    public List<InstantArchivingJobProgress> getProgress() {
        final var restoreJobDefinition = getArchiveJobDefinition(InstantArchivingRestoreJob.DEFINITION_INSTANCE);
        final var deletionJobDefinition = getArchiveJobDefinition(InstantArchivingDeletionJob.DEFINITION_INSTANCE);
        DBQuery.Query query = DBQuery.and(
                DBQuery.or(
                        DBQuery.is("job_definition_id", restoreJobDefinition.id()),
                        DBQuery.is("job_definition_id", deletionJobDefinition.id())
                )
        );
        return jobTriggerService.findByQuery(query).stream().filter(trigger -> trigger.data().isPresent())
                .map(this::getInstantArchivingJobProgress).toList();
    }

    private InstantArchivingJobProgress getInstantArchivingJobProgress(JobTriggerDto trigger) {
        // Restore jobs are labelled "archiveName.archiveId". Any other data type throws, so a
        // single unexpected trigger makes the whole progress listing fail.
        if (trigger.data().get() instanceof InstantArchivingRestoreJob.Data data) {
            return new InstantArchivingJobProgress(
                    trigger.id(),
                    InstantArchivingJobProgress.JobType.RESTORE,
                    List.of(data.archiveName() + "." + data.archiveId()), data.timestampFrom(), data.timestampTo(),
                    trigger.status(), trigger.lock().progress(), trigger.startTime(), true);
        } else if (trigger.data().get() instanceof InstantArchivingDeletionJob.Data data) {
            return new InstantArchivingJobProgress(
                    trigger.id(),
                    InstantArchivingJobProgress.JobType.DELETE,
                    getShortenedTableIdentifiers(data.tableIdentifiers()), data.timestampFrom(), data.timestampTo(),
                    trigger.status(), trigger.lock().progress(), trigger.startTime(), true);
        } else {
            throw new IllegalStateException("Instant archiving job with wrong definition found");
        }
    }

    /**
     * For namespaces with more than two levels, the label is levels 1 and 2 joined by a dot. The
     * first level, any further levels and the table name are dropped. For example, namespace a.b.c
     * with table t gives "b.c". Shorter namespaces use the identifier's full string form.
     */
    public static List<String> getShortenedTableIdentifiers(List<TableIdentifier> identifiers) {
        return identifiers.stream().map(i -> {
            if (i.namespace().length() > 2) {
                return i.namespace().level(1) + "." + i.namespace().level(2);
            } else {
                return i.toString();
            }
        }).toList();
    }

    public String getRestoredIndexName(final String archiveName) {
        // Appending the current epoch milliseconds makes repeated restores of the same archive
        // produce different index names. The name is then finalised by indexTools against the
        // archive index set.
        return indexTools.restoredIndexName("instant-archiving-" + archiveName + "_" + Instant.now().toEpochMilli(),
                getArchiveIndexSet());
    }

    public Optional<JobTriggerDto> cancelJob(String jobTriggerId) {
        // The trigger must match both the given id and one of the two instant-archiving data
        // types. A valid id that belongs to another job's trigger is therefore not cancelled. An
        // id that is not a valid ObjectId hex string throws before the query runs.
        final var query = and(
                is("_id", new ObjectId(jobTriggerId)),
                or(
                        is("data.type", "instant-archiving-restore-v1"),
                        is("data.type", "instant-archiving-delete-v1")
                )
        );
        return jobTriggerService.cancelTriggerByQuery(query);
    }

    public SizeEstimate estimateSize(String archiveId, Instant from, Instant to) throws NotFoundException {
        // Only the first matching entry is used.
        final var entries = catalogService.find(in("_id", new ObjectId(archiveId))).iterator();
        if (!entries.hasNext()) {
            throw new NotFoundException(f("Could not find archive with id %s", archiveId));
        }
        final var tableIdentifier = entries.next().icebergTableIdentifier();
        // When the entry has no table, or the catalog no longer has it, a zero estimate is
        // returned without reading any data.
        if (tableIdentifier != null && icebergCatalog.tableExists(tableIdentifier)) {
            try {
                return instantArchivingReader.estimateTimeRange(tableIdentifier, from, to);
            } catch (IOException e) {
                LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"",
                        from, to, tableIdentifier, e);
                // The IOException is logged with the range and table, then rethrown unchecked to
                // the caller.
                throw new RuntimeException(e);
            }
        } else {
            return new SizeEstimate(tableIdentifier, from, to, 0L, 0L, 0);
        }
    }

    public void deleteRestoredArchive(final String archiveId, final String restoredOperationId) throws BadRequestException {
        final Optional<CatalogEntry> forArchiveId = catalogService.findById(archiveId);
        // A missing archive throws a BadRequestException. Otherwise the restore operation lookup
        // and index deletion are delegated.
        forArchiveId.ifPresentOrElse(archive -> deleteRestoredIndices(archive, restoredOperationId), () -> {
            throw new BadRequestException("No existing archive found with id: " + archiveId);
        });
    }

    private void deleteRestoredIndices(CatalogEntry archive, String restoredOperationId) {
        // A null restore history is treated as empty, which leads to the not-found branch below.
        final Optional<CatalogEntry.RestoreOperation> restoreOperation = CollectionUtils.emptyIfNull(archive.restoreHistory()).stream()
                .filter(rh -> rh.id().equals(restoredOperationId))
                .findFirst();
        restoreOperation.ifPresentOrElse(operation -> {
            operation.restoreIndices().forEach(index -> {
                // Indices that no longer exist are skipped, so indices that were already dropped
                // do not block cleanup.
                if (indices.exists(index.indexName())) {
                    indices.delete(index.indexName());
                }
            });
            // The operation is removed from the catalog only after every index delete has
            // returned. If a delete throws, the operation stays recorded and the call can be
            // repeated.
            catalogService.removeRestoreOperation(archive.id(), operation);
        }, () -> {
            throw new BadRequestException("No existing restored archive operation found with id: " + restoredOperationId);
        });
    }
}
