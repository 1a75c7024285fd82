/*
 * Provides the storage-independent part of an archive backend; the one abstract method it
 * declares, getSegmentInputStream, opens the stored bytes of a segment. Archiving scrolls an index
 * through IndexTools and streams each batch into an ArchiveSegmentWriter via writeDocuments.
 * Whenever a batch is too large or a circuit breaker trips, it halves the scroll batch size and
 * retries. Restoring walks the archive's segments, finds each one under the same outputPath used
 * for writing, and reads it with a JsonGzipSegmentReader. It bulk-indexes the messages into the
 * given write index in batches and updates the shared counter and the job progress after each
 * flush. Cancellation is polled between segments, after each restore flush and before each
 * archived document.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Splitter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.errorprone.annotations.MustBeClosed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.json.JsonGzipSegmentReader;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.BatchSizeTooLargeException;
import org.graylog2.indexer.ParentCircuitBreakingException;
import org.graylog2.indexer.messages.ImmutableMessage;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.MessageWithIndex;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.Tools;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractArchiveBackend implements ArchiveBackend {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractArchiveBackend.class);
    /**
     * Backend settings fixed at construction; id, title, description and both output-path methods
     * read from them.
     */
    private final ArchiveBackendConfig config;
    private final OutputTemplate.Factory outputTemplateFactory;
    private final MessageFactory messageFactory;
    private final Messages messages;
    private final ObjectMapper objectMapper;

    protected final IndexTools indexTools;
    /**
     * Starting batch size from the subclass; archiveWithDynamicBatchSize takes its own argument,
     * so halving never changes this field.
     */
    protected final int scrollBatchSize;

    protected final ArchiveMetadataService archiveMetadataService;

    protected final ArchiveConfigProvider archiveConfigProvider;
    /**
     * Snapshot taken once in the constructor. restoreArchive calls archiveConfigProvider.get()
     * again on every run, so a restore uses the current batch size and settings.
     */
    protected final ArchiveConfig archiveConfig;
    protected final IndexArchiveMetadataGenerator metadataGenerator;
    protected final IndexArchiveMetadata.Converter converter;

    protected AbstractArchiveBackend(ArchiveBackendConfig config,
                                     OutputTemplate.Factory outputTemplateFactory,
                                     MessageFactory messageFactory,
                                     Messages messages,
                                     ArchiveObjectMapperProvider objectMapperProvider,
                                     ArchiveConfigProvider archiveConfigProvider,
                                     ArchiveMetadataService archiveMetadataService,
                                     IndexTools indexTools,
                                     int scrollBatchSize,
                                     IndexArchiveMetadataGenerator metadataGenerator,
                                     IndexArchiveMetadata.Converter converter) {
        this.config = config;
        this.outputTemplateFactory = outputTemplateFactory;
        this.messageFactory = messageFactory;
        this.messages = messages;
        this.objectMapper = objectMapperProvider.get();
        this.archiveConfigProvider = archiveConfigProvider;
        this.archiveConfig = archiveConfigProvider.get();
        this.archiveMetadataService = archiveMetadataService;
        this.indexTools = indexTools;
        this.scrollBatchSize = scrollBatchSize;
        this.metadataGenerator = metadataGenerator;
        this.converter = converter;
    }

    /**
     * Prepares the given configuration for update operation.
     * Default implementation returns the provided config as it is.
     *
     * @param newConfig config to be prepared for update
     * @return prepared config
     */
    @Override
    public ArchiveBackendConfig prepareConfigUpdate(ArchiveBackendConfig newConfig) {
        return newConfig;
    }

    @Override
    public String id() {
        return getConfig().id();
    }

    @Override
    public String title() {
        return getConfig().title();
    }

    @Override
    public String description() {
        return getConfig().description();
    }

    protected ArchiveBackendConfig getConfig() {
        return config;
    }

    @Override
    public Path outputPath(String archiveId, DateTime archiveCreationDate) {
        // Builds the template for this archive id and creation date and rejects the configured
        // path if the template reports it invalid. It then appends the archive id as the last
        // directory, giving each archive its own folder. restoreArchive rebuilds this path from
        // the metadata's id and creation date to find the segments again.
        OutputTemplate outputTemplate = outputTemplateFactory.create(archiveId, archiveCreationDate);
        if (!outputTemplate.isValid(config.settings().outputPath())) {
            throw new IllegalArgumentException("Invalid output path template: " + config.settings().outputPath());
        }
        return Paths.get(outputTemplate.format(config.settings().outputPath()))
                .resolve(archiveId);
    }

    @Override
    public Path outputRootPath() {
        // Cuts the configured template at the first "${" and keeps the fixed prefix.
        // "/archives/${year}/x" gives "/archives/", which Paths.get turns into /archives; a
        // template without a placeholder is returned whole.
        final List<String> split = Splitter.on("${").limit(2).splitToList(config.settings().outputPath());
        return Paths.get(split.get(0));
    }

    protected ExecutorService getExecutorService(int nThreads) {
        // Fixed pool of daemon threads named archiving-backend-0, -1 and so on, which do not keep
        // the JVM alive; uncaught exceptions are logged through LOG. The caller owns the pool and
        // must shut it down.
        return Executors.newFixedThreadPool(
                nThreads,
                new ThreadFactoryBuilder()
                        .setNameFormat("archiving-backend-%d")
                        .setDaemon(true)
                        .setUncaughtExceptionHandler(new Tools.LogUncaughtExceptionHandler(LOG))
                        .build());
    }

    /**
     * Returns the document count reported by IndexTools.scrollIndices. On
     * BatchSizeTooLargeException or ParentCircuitBreakingException it calls itself with half the
     * batch size: 1000 becomes 500, 250, 125, 62, 31, 15, 7, 3, 1 and then 0. At 0 the
     * IllegalStateException ends the attempt. That exception is not one of the caught types, so it
     * reaches the caller. parallelSlice passes unchanged to every retry.
     */
    protected long archiveWithDynamicBatchSize(final ArchiveJobParameters jobParameters,
                                               final ArchivingProgressMonitor monitor,
                                               final ArchiveSegmentWriter segmentWriter,
                                               final int scrollBatchSize,
                                               @Nullable Integer parallelSlice) {
        long docsCount;
        try {
            if (scrollBatchSize == 0) {
                throw new IllegalStateException("Aborted archive attempt after reducing batch size to minimum");
            }
            // only log once per archive run, not for every parallel slice
            if (parallelSlice == null || parallelSlice == 0) {
                LOG.info("Archiving {} documents for index: {} (batch-size={})) (parallelism={})",
                        jobParameters.totalDocuments(),
                        jobParameters.indexName(),
                        scrollBatchSize,
                        jobParameters.parallelism()
                );
            }
            // The lambda feeds each scrolled batch to writeDocuments, whose boolean becomes the
            // callback's result for scrollIndices.
            docsCount = indexTools.scrollIndices(Set.of(jobParameters.indexName()),
                    jobParameters.includedStreams(),
                    scrollBatchSize,
                    indexDocuments -> writeDocuments(indexDocuments, segmentWriter, monitor),
                    jobParameters.parallelism(),
                    parallelSlice);
        } catch (BatchSizeTooLargeException | ParentCircuitBreakingException e) {
            LOG.warn("{}\n  Retrying with reduced batch size <{}>", e.getMessage(), scrollBatchSize / 2);
            docsCount = archiveWithDynamicBatchSize(jobParameters, monitor, segmentWriter, scrollBatchSize / 2, parallelSlice);
        }
        return docsCount;
    }

    /**
     * Writes one document at a time and updates the monitor after each. Returns false as soon as
     * the monitor reports cancellation, leaving the rest of the batch unwritten, and true once the
     * whole batch is written. An IOException from the writer ends the loop and propagates.
     */
    protected boolean writeDocuments(Collection<IndexDocument> indexDocuments, ArchiveSegmentWriter segmentWriter, ArchivingProgressMonitor monitor) throws IOException {
        for (final IndexDocument indexDocument : indexDocuments) {
            if (monitor.isCancelled()) {
                return false;
            }

            segmentWriter.write(indexDocument);
            monitor.addProcessedDocuments(1);
            monitor.trackTimestamp(indexDocument.getTimestamp().getMillis());
        }
        LOG.debug("Documents written successfully: {}", indexDocuments.size());
        return true;
    }

    @Override
    public void restoreArchive(IndexArchiveMetadata metadata, JobExecutionContext jobCtx, AtomicLong restoredDocuments, String writeIndex) throws ArchivingException {
        ArchiveConfig archiveConfig = archiveConfigProvider.get();
        // The list is sized to the restore batch size and reused across all segments; flushBatch
        // empties it after each send.
        List<Message> batch = new ArrayList<>(archiveConfig.restoreIndexBatchSize());
        // The archive's total from the metadata, used only as the basis for the progress
        // percentage.
        long documentCount = metadata.documentCount();

        for (IndexArchiveSegment segment : metadata.segments()) {
            if (jobCtx.isCancelled()) {
                return;
            }

            // only take file name (no directory), "IndexArchiveSegment#path" may contain a full file path
            Path segmentName = Paths.get(segment.path()).getFileName();
            // getFileName returns null for a path with no name elements, such as a root; that
            // segment is skipped and the restore continues.
            if (segmentName == null) {
                LOG.debug("Couldn't find file name in {}", segment.path());
                continue;
            }
            // Only the file name is kept, so the segment is looked up under the output path from
            // the current backend settings, not the directory in the stored path.
            Path segmentPath = outputPath(metadata.archiveId(), metadata.createdAt()).resolve(segmentName.toString());

            // The metadata about which compression type was used gets stored as part of the segment metadata, and we
            // need to tell the reader about the compression type so it can make the right decision while reading from
            // the stream:
            ArchiveConfig modifiedArchiveConfig = archiveConfig.toBuilder().segmentCompressionType(segment.compressionType()).build();

            if (jobCtx.isCancelled()) {
                return;
            }

            // Both resources are closed when the segment finishes or fails. Any exception,
            // including one from flushBatch, is logged with the segment path and rethrown as
            // ArchivingException, which stops the remaining segments.
            try (InputStream segmentInputStream = getSegmentInputStream(segmentPath);
                    JsonGzipSegmentReader reader = new JsonGzipSegmentReader(segmentPath, segmentInputStream, modifiedArchiveConfig, objectMapper)
            ) {
                for (Optional<IndexDocument> doc : reader) {
                    if (doc.isEmpty()) {
                        LOG.debug("Skipping empty segment reader iterator response.");
                        continue;
                    }

                    final var message = doc.get().toMessage(messageFactory);
                    if (!message.isComplete()) {
                        LOG.warn("Skipping incomplete message: {}", doc.get());
                        continue;
                    }

                    batch.add(message);

                    // With a batch size of 500 and 1200 usable messages in a segment, flushes
                    // happen at 500 and 1000. The flush after the loop sends the last 200, so no
                    // batch spans two segments.
                    if (batch.size() < archiveConfig.restoreIndexBatchSize()) {
                        continue;
                    }

                    flushBatch(batch, jobCtx, documentCount, restoredDocuments, writeIndex);

                    // The list was just cleared by flushBatch, so returning here drops no pending
                    // messages.
                    if (jobCtx.isCancelled()) {
                        return;
                    }
                }
                // Flush the rest of the batch
                flushBatch(batch, jobCtx, documentCount, restoredDocuments, writeIndex);

            } catch (Exception e) {
                LOG.error("Error restoring segment: {}", segmentPath, e);
                throw new ArchivingException(e);
            }
        }
    }

    /**
     * Wraps each message for the given write index and sends the whole list in one bulkIndex call.
     * restoredDocuments is shared, so its total keeps growing across segments and calls.
     */
    protected void flushBatch(List<Message> batch, JobExecutionContext jobCtx, long documentCount, AtomicLong restoredDocuments, String writeIndex) {
        LOG.debug("Flushing batch of {} documents", batch.size());
        List<MessageWithIndex> messageList = batch.stream().map(m -> new MessageWithIndex(ImmutableMessage.wrap(m), writeIndex)).collect(Collectors.toList());
        IndexingResults result = messages.bulkIndex(messageList, true);

        // The count and progress advance by the documents indexed without error, and the batch is
        // always cleared. Documents that failed are logged and not sent again.
        if (result.errors().isEmpty()) {
            long done = restoredDocuments.addAndGet(batch.size());
            updateProgress(jobCtx, documentCount, done);
        } else {
            LOG.error("Flushing {} documents in batch of {} documents failed!", result.errors().size(), batch.size());
            // Example: 500 sent with 3 errors adds 497 to the counter.
            long done = restoredDocuments.addAndGet(batch.size() - result.errors().size());
            updateProgress(jobCtx, documentCount, done);
        }
        batch.clear();
    }

    private void updateProgress(JobExecutionContext jobCtx, long documentCount, long done) {
        // Reports to the job context the value Tools.percentageOfRounded computes from the
        // archive's document count and the running restored total.
        jobCtx.updateProgress(Tools.percentageOfRounded(documentCount, done));
    }

    protected ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @MustBeClosed
    protected abstract InputStream getSegmentInputStream(Path segmentPath) throws Exception;
}
