/*
 * Archives a list of indices into one configured archive backend, then applies a delete, close or
 * no-op action to each source index. run first splits the names into those the catalogue already
 * holds for this backend and the rest. The rest go through archiveIndices, which sums document
 * counts for progress, builds the backend once and archives the indices one at a time through
 * archiveIndex; catalogued indices only get the index action. Each archived index gets a progress
 * monitor appended to a shared list, which the progress getters read and cancel() reaches under
 * the same lock. The instance registers with the event bus in its constructor so that shutdown or
 * lost leadership cancels it, and run unregisters it at the end.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.license.ArchiveLicenseCheck;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.id.ArchiveIdGenerator;
import org.zennoren.plugins.archive.metadata.id.UniqueArchiveIdGenerator;
import org.zennoren.plugins.archive.outcome.ArchiveOutcomeDTO;
import org.zennoren.plugins.archive.outcome.ArchiveOutcomeService;
import org.zennoren.plugins.tracing.GraylogEnterpriseSemanticAttributes;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.cluster.leader.LeaderChangedEvent;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.indexer.indexset.MongoIndexSet;
import org.graylog2.indexer.indexset.registry.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.indices.TooManyAliasesException;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveCreateJob {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveCreateJob.class);

    private final IndexTools indexTools;
    private final ArchiveLicenseCheck licenseCheck;
    private final EventBus eventBus;
    private final ArchiveIdGenerator idGenerator;
    private final IncludedStreamsBuilder includedStreamsBuilder;
    private final ArchiveBackendFactory backendFactory;
    private final ArchiveConfig config;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final IndexSetRegistry indexSetRegistry;
    private final Indices indices;
    private final ArchiveBackendService backendService;
    private final ActivityWriter activityWriter;
    private final NotificationService notificationService;
    private final LeaderElectionService leaderElectionService;
    private final ArchiveOutcomeService archiveOutcomeService;
    private final boolean userInitiated;
    private final ArchiveMetadataService archiveMetadataService;
    private final UniqueArchiveIdGenerator uniqueArchiveIdGenerator;
    private final ArchiveParallelizationAdvisor parallelizationAdvisor;

    /**
     * Set by cancel(), which can run on event-bus or caller threads. The archiving thread reads it
     * after each index and again under the lock before registering a monitor; volatile makes the
     * loop see the change without holding the lock.
     */
    private volatile boolean cancelRequested = false;

    /** Total number of documents to be archived in all indices of the current job */
    private volatile long totalDocuments = 0;

    /** Monitors of progress for each index in the current job */
    private final List<ArchivingProgressMonitor> progressMonitors = new CopyOnWriteArrayList<>();

    /**
     * The config, id generator and userInitiated flag come from the assisted factory for each job,
     * and the rest are injected. Registration on the event bus comes after every field is set,
     * because the handlers read leaderElectionService and the monitor list.
     */
    @Inject
    public ArchiveCreateJob(IndexTools indexTools,
                            ArchiveLicenseCheck licenseCheck,
                            EventBus eventBus,
                            IncludedStreamsBuilder includedStreamsBuilder,
                            ArchiveBackendFactory backendFactory,
                            @Assisted ArchiveConfig config,
                            @Assisted ArchiveIdGenerator idGenerator,
                            AuditEventSender auditEventSender,
                            NodeId nodeId,
                            IndexSetRegistry indexSetRegistry,
                            Indices indices,
                            ArchiveBackendService backendService,
                            ActivityWriter activityWriter,
                            NotificationService notificationService,
                            LeaderElectionService leaderElectionService,
                            ArchiveOutcomeService archiveOutcomeService,
                            @Assisted boolean userInitiated,
                            ArchiveMetadataService archiveMetadataService,
                            ArchiveParallelizationAdvisor parallelizationAdvisor) {
        this.indexTools = indexTools;
        this.licenseCheck = licenseCheck;
        this.eventBus = eventBus;
        this.includedStreamsBuilder = includedStreamsBuilder;
        this.backendFactory = backendFactory;
        this.config = config;
        this.idGenerator = idGenerator;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.indexSetRegistry = indexSetRegistry;
        this.indices = indices;
        this.backendService = backendService;
        this.activityWriter = activityWriter;
        this.notificationService = notificationService;
        this.leaderElectionService = leaderElectionService;
        this.archiveOutcomeService = archiveOutcomeService;
        this.userInitiated = userInitiated;
        this.archiveMetadataService = archiveMetadataService;
        // Built here rather than injected. It drives the catalogue lookups for indices that are
        // already archived, while the assisted idGenerator names new archives.
        this.uniqueArchiveIdGenerator = new UniqueArchiveIdGenerator(indices);
        this.parallelizationAdvisor = parallelizationAdvisor;
        eventBus.register(this);
    }

    /**
     * Any Lifecycle value other than HALTING is ignored.
     */
    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        // Stop job if the server is shutting down, no matter what.
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current archiving process!");
            cancel();
        }
    }

    @Subscribe
    public void leaderChanged(LeaderChangedEvent event) {
        // Runs on every leader change event but cancels only if this node is not the leader
        // afterwards, so a node that keeps or gains leadership carries on.
        if (!leaderElectionService.isLeader()) {
            LOG.info("Lost leader role, stopping current archiving process!");
            cancel();
        }
    }

    /**
     * With an invalid license this returns at once, and the finally block still unregisters from
     * the bus. New indices are archived first, then the index action is re-run for catalogued
     * ones. For example, with [a, b] and only b catalogued, a is archived and then actioned, and
     * afterwards b is only actioned. A TooManyAliasesException that reaches this method is logged
     * and ends the remaining work.
     */
    public void run(List<String> indexNames, IndexAction indexAction) {
        try {
            if (!licenseCheck.isValid()) {
                LOG.error("Unable to archive indices <{}> because there is no valid license.", String.join(", ", indexNames));
                return;
            }

            // partitioningBy always yields both the true and the false key, so the two get() calls
            // below return lists, possibly empty, and never null.
            final Map<Boolean, List<String>> archivedStatus = indexNames.stream()
                .collect(Collectors.partitioningBy(this::alreadyArchived));

            final List<String> alreadyArchivedIndices = archivedStatus.get(true);
            final List<String> notYetArchivedIndices = archivedStatus.get(false);

            if (!alreadyArchivedIndices.isEmpty()) {
                LOG.info("Skipping already archived indices <{}> in archive backend <{}>", alreadyArchivedIndices, config.backendId());
            }

            if (!notYetArchivedIndices.isEmpty()) {
                LOG.debug("Continuing archiving for remaining indices <{}> in archive backend <{}>", notYetArchivedIndices, config.backendId());
                archiveIndices(notYetArchivedIndices, indexAction);
            }

            if (!alreadyArchivedIndices.isEmpty()) {
                LOG.info("Re-running index actions for already archived indices <{}> in archive backend <{}>", alreadyArchivedIndices, config.backendId());
                alreadyArchivedIndices
                    .forEach(indexName -> {
                        // The id here comes from the unique generator in hot-name form. It only
                        // labels the audit context of the index action.
                        var archiveId = MongoIndexSet.hotIndexName(uniqueArchiveIdGenerator.generate(indexName));
                        postArchiveIndexAction(indexName, indexAction, archiveId);
                    });
            }
        } catch (TooManyAliasesException e) {
            LOG.error("Error running archive job", e);
        } finally {
            // Runs on early return and on exceptions alike, so later bus events no longer cancel
            // this job.
            eventBus.unregister(this);
        }
    }

    /**
     * An index counts as archived when the catalogue has an entry for this backend under its
     * generated id. Names with the warm infix are looked up under the hot form of that id, and
     * other names under the id as generated.
     */
    private boolean alreadyArchived(String indexName) {
        final Optional<CatalogEntryDTO> catalog;
        if (MongoIndexSet.indexHasWarmInfix(indexName)) {
            catalog = archiveMetadataService.findByBackendAndArchiveId(config.backendId(), MongoIndexSet.hotIndexName(uniqueArchiveIdGenerator.generate(indexName)));
        } else {
            catalog = archiveMetadataService.findByBackendAndArchiveId(config.backendId(), uniqueArchiveIdGenerator.generate(indexName));
        }
        return catalog.isPresent();
    }

    /**
     * An empty Optional means no stream filtering, while a present but empty set means every
     * stream is excluded, so nothing is archived. The total count is best effort: if counting
     * fails, totalDocuments stays at its previous value and progress becomes unreliable.
     * Cancellation is checked only after each index, so the index under way finishes its own
     * handling first.
     */
    private void archiveIndices(List<String> indexNames, IndexAction indexAction) throws TooManyAliasesException {
        // Find all streams for which to archive messages based on the excluded streams.
        final Optional<Set<String>> includedStreams = includedStreamsBuilder.fromExcludedStreams(config.excludedStreams());

        if (includedStreams.isPresent() && includedStreams.get().isEmpty()) {
            LOG.warn("Stream filtering has been enabled but all streams are excluded, not doing anything!");
            return;
        }

        try {
            // Sum up all documents for the indices to be archived to be able to calculate progress for all indices
            this.totalDocuments = indexTools.countDocuments(new HashSet<>(indexNames), includedStreams);
        } catch (Exception e) {
            LOG.warn("Failed calculating documents in indices. Progress information will be unreliable.", e);
        }

        var backend = backendFactory.create(backendService, config);

        for (String indexName : indexNames) {
            archiveIndex(backend, indexName, indexAction, includedStreams);
            if (cancelRequested) {
                // cancel() marks only the last monitor as cancelled, so this counts the indices
                // finished before it. For example, three monitors with the last one cancelled
                // gives 2 completed.
                var completed = progressMonitors.stream().filter(m -> !m.isCancelled()).count();
                LOG.warn("Archiving job has been cancelled. Completed archiving for {} out of {} indices.", completed, indexNames.size());
                return;
            }
        }
    }

    /**
     * Archives one index and then records an audit event, an outcome and the follow-up index
     * action. The new archive id comes from the assisted idGenerator in hot-name form and is also
     * set on the tracing span.
     */
    @WithSpan
    private void archiveIndex(ArchiveBackend backend,
                              String indexName,
                              IndexAction indexAction,
                              Optional<Set<String>> includedStreams) {

        var archiveId = MongoIndexSet.hotIndexName(idGenerator.generate(indexName));
        Span.current()
            .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_INDEX_NAME, indexName)
            .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_ARCHIVE_ID, archiveId)
            .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_BACKEND_ID, backend.id())
            .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_BACKEND_TITLE, backend.title());


        ArchivingProgressMonitor monitor;
        // The cancel check and the monitor registration share cancel()'s lock. So a cancel either
        // stops this index from starting or marks this new monitor as the last one; it cannot fall
        // between the check and the add.
        synchronized (progressMonitors) {
            if (cancelRequested) {
                return;
            }
            monitor = backend.createProgressMonitor(indexName);
            progressMonitors.add(monitor);
        }

        // One UTC timestamp serves the output path, the archive call and the outcome record, so
        // all three agree.
        final DateTime archiveCreationDate = DateTime.now(DateTimeZone.UTC);
        final Path outputPath = backend.outputPath(archiveId, archiveCreationDate);
        final ImmutableMap.Builder<String, Object> auditContext = ImmutableMap.<String, Object>builder()
            .put("archiveId", archiveId)
            .put("indexName", indexName)
            .put("indexAction", indexAction.toString())
            .put("outputPath", outputPath.toAbsolutePath().toString());

        final ArchiveOutcomeDTO.Builder archiveOutcomeDTOBuilder = ArchiveOutcomeDTO.builder()
            .archiveDate(archiveCreationDate)
            .indexName(indexName);

        try {
            // Any counting failure arrives here as an ArchivingException and is handled by the
            // first catch block.
            final long documentCount = countDocuments(indexName, includedStreams);
            Span.current().setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_INDEX_DOCUMENT_COUNT, documentCount);

            // An index with no documents, or none in the included streams, skips archive creation
            // but still gets the index action. No audit event or outcome is recorded for it.
            if (documentCount <= 0) {
                final String msg = StringUtils.f("No documents in index %s, not running archiving process.", indexName);
                LOG.warn(msg);
                postArchiveIndexAction(indexName, indexAction, archiveId);
                return;
            }

            backend.createArchive(archiveId, indexName, includedStreams, monitor, archiveCreationDate, documentCount, parallelizationAdvisor.getParallelismFactor(indexName));

            // The monitor is checked after createArchive returns. If a cancel marked it during the
            // call, the index action is skipped and a stop audit event is sent instead of a create
            // event.
            if (monitor.isCancelled()) {
                auditEventSender.success(AuditActor.system(nodeId), "archive:archive_create_job:stop", auditContext.build());
                // CANCELLED is passed here, but saveArchiveOutcome drops it, so a cancelled index
                // leaves no outcome record.
                saveArchiveOutcome(archiveOutcomeDTOBuilder, "", ArchiveOutcomeDTO.Outcome.CANCELLED);
            } else {
                auditEventSender.success(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
                // The index action runs before the SUCCEEDED outcome is saved. If it throws, the
                // catch blocks record FAILED instead, after the success audit was already sent.
                postArchiveIndexAction(indexName, indexAction, archiveId);
                saveArchiveOutcome(archiveOutcomeDTOBuilder, "", ArchiveOutcomeDTO.Outcome.SUCCEEDED);
            }
        } catch (ArchivingException e) {
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
            final String msg = String.format(Locale.ENGLISH, "Error archiving index %s", indexName);
            urgentUserNotify(msg, e.getLocalizedMessage());
            saveArchiveOutcome(archiveOutcomeDTOBuilder, msg, ArchiveOutcomeDTO.Outcome.FAILED, e);
        } catch (Throwable e) {
            LOG.warn("Archiving Job failed unexpectedly", e);
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive:create", auditContext.build());
            final String msg = String.format(Locale.ENGLISH, "Error archiving index %s", indexName);
            urgentUserNotify(msg, e.getLocalizedMessage());
            saveArchiveOutcome(archiveOutcomeDTOBuilder, msg, ArchiveOutcomeDTO.Outcome.FAILED, e);
        }
    }

    /**
     * Appends the exception message after a colon, so "Error archiving index x" plus a message
     * "timeout" becomes "Error archiving index x: timeout".
     */
    private void saveArchiveOutcome(ArchiveOutcomeDTO.Builder archiveOutcomeDTOBuilder, String msg, ArchiveOutcomeDTO.Outcome outcome, Throwable e) {
        saveArchiveOutcome(archiveOutcomeDTOBuilder, msg + ": " + e.getMessage(), outcome);
    }

    /**
     * Only FAILED and SUCCEEDED are persisted, and activeError is true only for FAILED. Each path
     * in archiveIndex builds and saves at most once per builder.
     */
    private void saveArchiveOutcome(ArchiveOutcomeDTO.Builder archiveOutcomeDTOBuilder, String msg, ArchiveOutcomeDTO.Outcome outcome) {

        //only save relevant outcomes
        if (outcome == ArchiveOutcomeDTO.Outcome.FAILED || outcome == ArchiveOutcomeDTO.Outcome.SUCCEEDED) {
            archiveOutcomeService.save(archiveOutcomeDTOBuilder
                .outcome(outcome)
                .activeError(outcome == ArchiveOutcomeDTO.Outcome.FAILED)
                .message(msg)
                .build());
        }
    }

    /**
     * Counts a single index with the same stream filter as the job total. Any failure is logged
     * and rethrown as ArchivingException, so archiveIndex treats it as an archiving failure.
     */
    private long countDocuments(String indexName, Optional<Set<String>> includedStreams) throws ArchivingException {
        final long documentCount;

        try {
            documentCount = indexTools.countDocuments(Sets.newHashSet(indexName), includedStreams);
        } catch (Exception e) {
            final String message = "Error while counting documents in index " + indexName;
            LOG.error(message, e);
            throw new ArchivingException(message, e);
        }

        return documentCount;
    }

    /**
     * An index the registry reports as a current write index is never deleted or closed, whatever
     * the action. DELETE and CLOSE send a success audit event after the call returns; NONE only
     * logs.
     */
    private void postArchiveIndexAction(String indexName, IndexAction indexAction, String archiveId) throws TooManyAliasesException {
        if (indexSetRegistry.isCurrentWriteIndex(indexName)) {
            // Do not run any further actions for the current write index!
            LOG.info("Not executing index action {} on current write index: {}", indexAction, indexName);
            return;
        }

        final ImmutableMap<String, Object> auditContext = ImmutableMap.of("indexName", indexName,
            "archiveId", archiveId);
        switch (indexAction) {
            case DELETE:
                LOG.info("Deleting index: {}", indexName);
                indices.delete(indexName);

                auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:delete", auditContext);
                break;
            case CLOSE:
                LOG.info("Closing index: {}", indexName);
                indices.close(indexName);

                auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:close", auditContext);
                break;
            case NONE:
                LOG.info("Keeping index open: {}", indexName);
                break;
        }
    }

    /**
     * Sets the flag and marks only the most recently added monitor as cancelled, because indices
     * run one after another and the earlier ones have already been handled. Holding the
     * monitor-list lock pairs with archiveIndex, so no monitor can be added just after the flag
     * was read as false.
     */
    public void cancel() {
        synchronized (progressMonitors) {
            cancelRequested = true;
            if (!progressMonitors.isEmpty()) {
                Iterables.getLast(progressMonitors).setCancelled();
            }
        }
    }

    /**
     * Zero until archiveIndices has counted, and it stays zero if that count failed.
     */
    public long getTotalDocuments() {
        return totalDocuments;
    }

    /**
     * Sums over every monitor so far, finished ones included, to give progress across the whole
     * job. The list is copy-on-write, so other threads can stream it without the lock.
     */
    public long getProcessedDocuments() {
        return progressMonitors.stream().mapToLong(ArchivingProgressMonitor::getProcessedDocuments).sum();
    }

    /**
     * Returns the index name of the latest monitor, which stays set after the job ends; null
     * before any index has started.
     */
    public String getCurrentIndexInProgress() {
        if (progressMonitors.isEmpty()) {
            return null;
        }
        return Iterables.getLast(progressMonitors).getIndexName();
    }

    /**
     * Assisted factory: the caller supplies the config, the id generator and whether a user
     * started the job.
     */
    public interface Factory {
        ArchiveCreateJob create(ArchiveConfig config, ArchiveIdGenerator idGenerator, boolean userInitiated);
    }

    /**
     * Always writes an activity entry, whose text joins title and description with ": ". The
     * urgent notification for this node is built and published only when the job is
     * user-initiated.
     */
    protected void urgentUserNotify(String title, String description) {
        activityWriter.write(new Activity(String.join(": ", title, description), ArchiveCreateJob.class));
        if (userInitiated) {
            Notification notification = this.notificationService.buildNow()
                .addNode(nodeId.getNodeId())
                .addType(Notification.Type.GENERIC)
                .addSeverity(Notification.Severity.URGENT)
                .addDetail("title", title)
                .addDetail("description", description);
            this.notificationService.publishIfFirst(notification);
        }
    }

}
