/*
 * Restores an archived index into a new search index: it takes the archive index set, derives the
 * restored index name, creates and readies that index, then reads each archive segment from the
 * filesystem backend and bulk-indexes its documents in batches. The cancel flag can be set by
 * cancel() or by a HALTING lifecycle event from the event bus, which the constructor subscribes to
 * and run() unsubscribes from when it ends. The total, processed and failed counters are volatile
 * or atomic so other threads can read progress during a run. The index is made read-only and a
 * range job submitted only after a run that was not cancelled, had no segment read error and had
 * no failed documents.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.segment.json.JsonGzipSegmentReader;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indexset.registry.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.ImmutableMessage;
import org.graylog2.indexer.messages.MessageWithIndex;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.LegacySystemJobManager;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobTriggerStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveRestoreJob {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveRestoreJob.class);

    private final Indices indices;
    private final IndexSetRegistry indexSetRegistry;
    private final IndexTools indexTools;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final LegacySystemJobManager systemJobManager;
    private final Messages messages;
    private final EventBus eventBus;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final FSBackend.Factory backendFactory;
    private final ArchiveConfig config;
    private final ArchiveBackendConfig backendConfig;
    private final ObjectMapper objectMapper;

    public interface Factory {
        ArchiveRestoreJob create(ArchiveBackendConfig backendConfig, JobExecutionContext ctx);
    }

    /**
     * Set by cancel() from another thread and checked before each segment and before each
     * document, so a cancel takes effect after at most the document in hand.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Zero until doRun sets it from the metadata; getTotalDocuments reads it to compute progress.
     */
    private volatile long totalDocuments = 0;
    /**
     * Both counters are reset at the start of each doRun and only grow through flushBatch.
     */
    private final AtomicLong processedDocuments = new AtomicLong();
    private final AtomicLong failedDocuments = new AtomicLong();

    @Inject
    public ArchiveRestoreJob(Indices indices,
                             IndexSetRegistry indexSetRegistry, IndexTools indexTools,
                             CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                             LegacySystemJobManager systemJobManager,
                             Messages messages,
                             ArchiveObjectMapperProvider objectMapperProvider,
                             EventBus eventBus,
                             AuditEventSender auditEventSender,
                             NodeId nodeId,
                             ArchiveIndexSetProvider archiveIndexSetProvider,
                             FSBackend.Factory backendFactory,
                             ArchiveConfigProvider configProvider,
                             @Assisted JobExecutionContext ctx,
                             @Assisted ArchiveBackendConfig backendConfig) {
        this.indices = indices;
        this.indexSetRegistry = indexSetRegistry;
        this.indexTools = indexTools;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.messages = messages;
        this.eventBus = eventBus;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.backendFactory = backendFactory;
        // The archive config is read once here and reused for batch size and as the base for each
        // segment's reader config.
        this.config = configProvider.get();
        this.backendConfig = backendConfig;
        this.objectMapper = objectMapperProvider.get();

        // Subscribes handleServerShutdown to lifecycle events; run() unsubscribes in its finally
        // block.
        eventBus.register(this);
    }

    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        // Only HALTING cancels; every other lifecycle state is ignored.
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current restore process!");
            cancel();
        }
    }

    /**
     * Returns COMPLETE whenever doRun returns, including after an abort, a failure or a cancel,
     * which are only logged; exceptions still propagate, and the finally block unsubscribes in
     * both cases.
     */
    public JobTriggerStatus run(IndexArchiveMetadata metadata) {
        try {
            doRun(metadata, backendFactory.create(backendConfig));
            return JobTriggerStatus.COMPLETE;
        } finally {
            eventBus.unregister(this);
        }
    }

    private void doRun(IndexArchiveMetadata metadata, FSBackend backend) {
        // Aborting here happens before the counters are reset and before any index is created.
        final Optional<IndexSet> indexSetOptional = archiveIndexSetProvider.get();
        if (!indexSetOptional.isPresent()) {
            LOG.warn("Unable to find or create archive index set! Restore aborted!");
            return;
        }

        final String indexName = indexTools.restoredIndexName(metadata.indexName(), indexSetOptional.get());
        final List<Message> batch = new ArrayList<>(config.restoreIndexBatchSize());

        final ImmutableMap.Builder<String, Object> auditContext = ImmutableMap.<String, Object>builder()
                .put("archiveId", metadata.archiveId())
                .put("indexName", indexName);

        // Counters are set before the existence check, so a restore aborted there reports the
        // metadata total with zero processed.
        totalDocuments = metadata.documentCount();
        processedDocuments.set(0);
        failedDocuments.set(0);

        // Refusing an existing name means documents are only ever written into an index this run
        // created.
        if (indices.exists(indexName)) {
            LOG.warn("Index \"{}\" already exists! Restore aborted!", indexName);
            return;
        }

        // flushBatch addresses messages to this wrapper's write index alias.
        final IndexSet indexSet = new ArchiveIndexSetWrapper(indexSetOptional.get(), indexName);

        LOG.info("Restoring {} documents into index: {}", totalDocuments, indexName);

        // create index and wait for it to be ready
        indices.create(indexName, indexSet);
        // Waits for the new index to recover before any document is written to it.
        indices.waitForRecovery(indexName);
        indices.markIndexReopened(indexName);
        auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:create", auditContext.build());

        // The label lets the document loop leave both loops at once on cancel.
        segments:
        for (IndexArchiveSegment segment : metadata.segments()) {
            if (cancelRequested) {
                break;
            }

            // Only the file name of the stored segment path is kept and resolved under the backend
            // output path for this archive; a stored path "a/b/seg-1" yields "seg-1". A path with
            // no name element, such as a root, gives null and the segment is skipped.
            final Path segmentFile = Paths.get(segment.path()).getFileName();
            if (segmentFile == null) {
                LOG.debug("Couldn't find file name in {}", segment.path());
                continue;
            }

            final Path segmentPath = backend.outputPath(metadata.archiveId(), metadata.createdAt()).resolve(segmentFile.toString());
            // Copies the config with this segment's own compression type, so segments with
            // different compression can be read in one restore.
            final ArchiveConfig segmentConfig = config.toBuilder().segmentCompressionType(segment.compressionType()).build();

            try {
                if (cancelRequested) {
                    break;
                }

                try (InputStream segmentStream = Files.newInputStream(segmentPath);
                     JsonGzipSegmentReader reader = new JsonGzipSegmentReader(segmentPath, segmentStream, segmentConfig, objectMapper)) {
                    for (Optional<IndexDocument> indexDocument : reader) {
                        if (cancelRequested) {
                            // stop without flushing the pending batch
                            break segments;
                        }

                        if (indexDocument.isPresent()) {
                            final Message message = indexDocument.get().toMessage();
                            // Incomplete messages are counted neither as processed nor as failed,
                            // so processed can end below the total while the restore still
                            // succeeds.
                            if (message.isComplete()) {
                                batch.add(message);

                                // With a batch size of 500, every 500th complete message triggers
                                // a flush.
                                if (batch.size() >= config.restoreIndexBatchSize()) {
                                    flushBatch(indexSet, batch);
                                }
                            } else {
                                LOG.warn("Skipping incomplete message: {}", indexDocument.get());
                            }
                        } else {
                            LOG.debug("Skipping empty segment reader iterator response.");
                        }
                    }

                    // Sends the remainder after each segment, so the batch starts the
                    // next segment empty.
                    flushBatch(indexSet, batch);
                }
            } catch (IOException e) {
                // An error opening or reading any segment ends the whole restore: messages still
                // in the batch are not sent, no audit event is sent, the index stays writable and
                // documents indexed so far remain.
                LOG.error("Error restoring segment: {}", segmentPath, e);
                return;
            }
        }

        // A cancelled restore records a stop audit event but leaves the index writable, with no
        // range job.
        if (cancelRequested) {
            LOG.info("Restore of index \"{}\" cancelled.", indexName);
            auditEventSender.success(AuditActor.system(nodeId), "archive:archive_restore_job:stop", auditContext.build());
            return;
        }

        // Any failed document stops the restore before the success audit, read-only step and range
        // job; the partly filled index is kept.
        if (failedDocuments.get() > 0) {
            LOG.error("Unable to index {} documents into index: {}. Restore aborted!", failedDocuments.get(), indexName);
            return;
        }

        LOG.info("Restored {} of {} documents into index: {}", processedDocuments, totalDocuments, indexName);
        auditEventSender.success(AuditActor.system(nodeId), "archive:archive:restore", auditContext.build());
        // Read-only is set before the range job is submitted; a concurrency refusal from the job
        // manager is only logged and does not undo the restore.
        indices.setReadOnly(indexName);
        try {
            systemJobManager.submit(singleIndexRangeJobFactory.create(indexSetRegistry.getAll(), indexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.error("Unable to trigger index range calculation for index: " + indexName, e);
        }
    }

    /**
     * Bulk-indexes the batch into the given index set and clears it. Indexed messages count as
     * processed; failed ones count as failed and are not sent again.
     */
    private void flushBatch(IndexSet indexSet, List<Message> batch) {
        LOG.debug("Flushing batch of {} documents", batch.size());

        // Each message is wrapped as immutable and aimed at the index set's write index alias.
        final List<MessageWithIndex> messageList = batch.stream()
                .map(m -> new MessageWithIndex(ImmutableMessage.wrap(m), indexSet.getWriteIndexAlias()))
                .collect(Collectors.toList());
        // Holds the messages that failed; no errors means all were indexed.
        final List<?> failedMessageIds = messages.bulkIndex(messageList, true).errors();

        // For a batch of 500 with 3 errors, processed grows by 497 and failed by 3.
        if (failedMessageIds.isEmpty()) {
            processedDocuments.addAndGet(batch.size());
        } else {
            LOG.error("Flushing {} documents in batch of {} documents failed!", failedMessageIds.size(), batch.size());
            processedDocuments.addAndGet(batch.size() - failedMessageIds.size());
            failedDocuments.addAndGet(failedMessageIds.size());
        }
        // Clearing empties the caller's list, which doRun reuses for the next batch and the next
        // segment.
        batch.clear();
    }

    /**
     * Only sets the flag; doRun notices it at its next check.
     */
    public void cancel() {
        cancelRequested = true;
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    public long getProcessedDocuments() {
        return processedDocuments.get();
    }
}
