/*
 * Filesystem archive backend: writes an index's documents as segment files into one directory per
 * archive, then writes a metadata file beside them and saves the same metadata to the database.
 * createArchive drives the flow in order: prepareForArchive checks for a finished archive and
 * creates the directory, archiveIntoSegments scrolls the index into segment writers, once per
 * slice when parallelism is above 1, and createArchiveMetaData builds segment entries from the
 * files on disk and the hashes held by a shared SegmentMetadataCollector. A directory counts as a
 * finished archive only when database metadata also exists. Failures, cancellation and short
 * scrolls remove the directory through deleteIncompleteArchive. load and loadAllMetadata read
 * metadata files back from disk, and deleteArchive removes the listed segments, the metadata file
 * and then the directory if it is empty.
 */
package org.zennoren.plugins.archive.backends.fs;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.archive.backends.AbstractArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveJobParameters;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadataGenerator;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.db.dto.SegmentDTO;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataWriter;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonSegmentWriter;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSBackend extends AbstractArchiveBackend {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackend.class);


    /**
     * Assisted-injection factory: the caller supplies the backend config on each create call, and
     * injection supplies every other constructor argument.
     */
    public interface Factory extends ArchiveBackend.Factory<FSBackend> {
        @Override
        FSBackend create(ArchiveBackendConfig config);
    }

    /**
     * Passes every collaborator to the base class, which provides the fields and helpers used
     * below (archiveMetadataService, archiveConfigProvider, converter, scrollBatchSize, outputPath
     * and id).
     */
    @Inject
    public FSBackend(@Assisted ArchiveBackendConfig config,
                     ArchiveConfigProvider archiveConfigProvider,
                     OutputTemplate.Factory outputTemplateFactory,
                     IndexTools indexTools,
                     ArchiveObjectMapperProvider objectMapperProvider,
                     @Named("archive_scroll_batch_size") int scrollBatchSize,
                     ArchiveMetadataService archiveMetadataService,
                     IndexArchiveMetadataGenerator metadataGenerator,
                     MessageFactory messageFactory,
                     Messages messages,
                     IndexArchiveMetadata.Converter converter) {
        super(config, outputTemplateFactory, messageFactory, messages, objectMapperProvider, archiveConfigProvider, archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, converter);
    }

    @Override
    public ArchivingProgressMonitor createProgressMonitor(String indexName) {
        return new ArchivingProgressMonitor(indexName);
    }

    @Override
    public void createArchive(String archiveId,
                              String indexName,
                              Optional<Set<String>> includedStreams,
                              ArchivingProgressMonitor monitor,
                              DateTime archiveCreationDate,
                              long totalDocuments,
                              int parallelism) throws ArchivingException {
        // The directory comes from the archive id and creation date. deleteArchive and load derive
        // it again from the catalog entry's archiveId and createdAt, so all three must keep
        // producing the same path for the same archive.
        final Path outputPath = outputPath(archiveId, archiveCreationDate);
        final ArchiveJobParameters jobParameters = ArchiveJobParameters.create(indexName,
                includedStreams,
                archiveId,
                outputPath,
                totalDocuments,
                archiveCreationDate,
                parallelism);
        // A false result means a finished archive is already stored, and the job returns without
        // writing anything or throwing.
        if (!prepareForArchive(jobParameters)) {
            // Archive already exists
            return;
        }

        final Stopwatch stopwatch = Stopwatch.createStarted();

        final SegmentMetadataCollector segmentMetadataCollector = new SegmentMetadataCollector();

        // The pool exists only for parallel runs. With parallelism 0 or 1 it stays null, and a
        // single unsliced scroll runs on the calling thread.
        final ExecutorService executorService = parallelism > 1 ? getExecutorService(parallelism) : null;

        // Sum of the total hits reported by the scrolls of all slices
        AtomicLong scrollTotal = new AtomicLong(0);

        try {
            if (parallelism > 1) {
                // Submits one task per slice number from 0 to parallelism - 1. The lambda returns
                // no value, so it is a Runnable and cannot throw a checked exception.
                // ArchivingException is therefore wrapped and reaches this thread as an
                // ExecutionException from future.get().
                var archivingFutures = IntStream.range(0, parallelism).mapToObj(
                                slice -> executorService.submit(() -> {
                                    try {
                                        scrollTotal.addAndGet(archiveIntoSegments(jobParameters, monitor, segmentMetadataCollector, slice));
                                    } catch (ArchivingException e) {
                                        throw new RuntimeException(e);
                                    }
                                }))
                        .toList();

                // Waits for the tasks in slice order. The first failed slice throws here, and
                // shutdownNow in the finally block interrupts any slices still running.
                for (var future : archivingFutures) {
                    future.get();
                }
            } else {
                // A null slice tells the writer and the scroll to cover the whole index without
                // slicing.
                scrollTotal.addAndGet(archiveIntoSegments(jobParameters, monitor, segmentMetadataCollector, null));
            }
        } catch (final Exception e) {
            LOG.warn("Exception while creating segments", e);
            // Wraps every exception, including interruption and ExecutionException. Any deletion
            // of the output directory happens inside archiveIntoSegments, not here.
            throw new ArchivingException(e);
        } finally {
            if (executorService != null) {
                executorService.shutdownNow();
            }
        }
        final long processedDocuments = monitor.getProcessedDocuments();
        final long scrollTotalHits = scrollTotal.get();

        // A cancelled job deletes its partial output and returns normally, so no metadata is
        // written and the caller gets no exception.
        if (monitor.isCancelled()) {
            LOG.warn("Archiving job has been cancelled. Wrote {} out of {} documents.", processedDocuments, totalDocuments);
            deleteIncompleteArchive(outputPath);
            return;
        }

        // The scroll reported more hits than were written. For example, if the scroll reports 1000
        // hits and only 990 documents were processed, the archive is deleted and the job fails.
        if (processedDocuments < scrollTotalHits) {
            final var error = String.format(Locale.ENGLISH,
                    "Archived only %d out of %d documents of index %s (scroll reported %d total hits, parallelism=%d). The scroll did not deliver all documents it reported, not deleting/closing index %s",
                    processedDocuments,
                    totalDocuments,
                    indexName,
                    scrollTotalHits,
                    parallelism,
                    indexName);
            LOG.error(error);
            deleteIncompleteArchive(outputPath);
            throw new ArchivingException(error);
        }

        // Only the count given by the caller is higher here. For example, with totalDocuments
        // 1000, scroll hits 990 and 990 processed, the archive is kept and only a warning is
        // logged.
        if (processedDocuments < totalDocuments) {
            LOG.warn("Archived {} out of {} documents of index {} (scroll reported {} total hits, parallelism={}). " +
                            "The count API reported more documents than the scroll observed at query time. No data loss.",
                    processedDocuments,
                    totalDocuments,
                    indexName,
                    scrollTotalHits,
                    parallelism);
        }

        // The timed duration covers only segment writing, because the stopwatch stops before any
        // metadata is built or written.
        final Duration creationDuration = Duration.millis(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

        createArchiveMetaData(jobParameters, monitor, creationDuration, segmentMetadataCollector);
        LOG.info("Archived {} out of {} documents in index {} (scroll reported {}, parallelism={}).",
                processedDocuments, totalDocuments, indexName, scrollTotalHits, parallelism);
    }

    private boolean prepareForArchive(ArchiveJobParameters jobParameters) throws ArchivingException {
        if (archiveExists(jobParameters)) {
            LOG.warn("Archive \"{}\" for index \"{}\" already exists, not running archive job!",
                    jobParameters.archiveId(), jobParameters.indexName());
            return false;
        }

        try {
            // Any stale directory without stored metadata was already deleted by archiveExists, so
            // this starts from an empty directory. The call also succeeds if the directory is
            // already there.
            Files.createDirectories(jobParameters.outputPath());
            return true;
        } catch (final IOException e) {
            final var error = "Unable to create archive path: <" + jobParameters.outputPath() + ">";
            LOG.error(error, e);
            throw new ArchivingException(error, e);
        }
    }

    private boolean archiveExists(ArchiveJobParameters jobParameters) {
        // An archive exists only if the output directory exists and metadata for the archive is stored.
        // An output directory without stored metadata is deleted so the index can be archived again.
        if (Files.exists(jobParameters.outputPath())) {
            // The lookup uses both this backend's id and the archive id, so metadata stored by
            // another backend for the same archive id does not count.
            if (archiveMetadataService.findByBackendAndArchiveId(id(), jobParameters.archiveId()).isPresent()) {
                return true;
            }

            // A directory without stored metadata is left over from an unfinished run and is
            // removed here.
            deleteIncompleteArchive(jobParameters.outputPath());
        }

        return false;
    }

    private void createArchiveMetaData(ArchiveJobParameters jobParameters,
                                       ArchivingProgressMonitor monitor,
                                       Duration creationDuration,
                                       SegmentMetadataCollector segmentMetadataCollector) throws ArchivingException {
        final var outputPath = jobParameters.outputPath();
        try {
            // The monitor's minimum and maximum timestamps are epoch milliseconds, which
            // buildMetadata turns into UTC DateTimes.
            final var metadata = buildMetadata(jobParameters,
                    segmentMetadataCollector,
                    creationDuration,
                    monitor.getTimestampMin(),
                    monitor.getTimestampMax());

            writeMetadata(metadata, outputPath);
        } catch (final Exception e) {
            // Any failure leads here, including the database save in writeMetadata after the file
            // was written, and the whole directory is removed with the file in it. This keeps
            // archiveExists from seeing a half-stored archive.
            LOG.error("Unable to write archive metadata to file: {}", outputPath.resolve(archiveConfigProvider.get().metadataFilename()), e);
            deleteIncompleteArchive(outputPath);
            throw new ArchivingException("Unable to write archive metadata");
        }
    }

    private long archiveIntoSegments(ArchiveJobParameters jobParameters, ArchivingProgressMonitor monitor, SegmentMetadataCollector segmentMetadataCollector, @Nullable Integer slice) throws ArchivingException {
        final ArchiveSegmentWriter segmentWriter;

        try {
            // Each call creates its own writer, carrying the slice number, while every slice
            // records segment hashes and sizes into the same collector. The message callback does
            // nothing.
            segmentWriter = new JsonSegmentWriter(jobParameters.outputPath(),
                    archiveConfig,
                    segmentMetadataCollector,
                    getObjectMapper(),
                    message -> {},
                    slice);
        } catch (final IOException e) {
            LOG.error("Unable to create JSON segment writer for archive", e);
            deleteIncompleteArchive(jobParameters.outputPath());
            throw new ArchivingException(e);
        }

        try {
            // The returned value is the total hit count the scroll reported, which createArchive
            // adds into scrollTotal.
            return archiveWithDynamicBatchSize(jobParameters, monitor, segmentWriter, scrollBatchSize, slice);
        } catch (final Exception e) {
            LOG.error("Error while reading / writing from index " + jobParameters.indexName(), e);
            deleteIncompleteArchive(jobParameters.outputPath());
            throw new ArchivingException(e);
        } finally {
            try {
                // The writer is always closed, even on failure. A failed close is only logged, so
                // a successful return still stands.
                segmentWriter.close();
            } catch (final IOException e) {
                LOG.error("Unable to close segment writer", e);
            }
        }
    }

    @Override
    public void deleteArchive(CatalogEntryDTO entry) {
        // Refuses catalog entries recorded by another backend, so this backend never deletes files
        // that are not its own.
        if (!id().equals(entry.backendId())) {
            throw new IllegalArgumentException("Catalog entry <" + entry.id() + "> does not belong to backend <" + id() + ">");
        }

        final var path = outputPath(entry.archiveId(), entry.createdAt());
        try {
            // Deletes only the segments listed in the entry plus the metadata file. The directory
            // is removed only if nothing else is left, so unrelated files survive. A missing
            // directory is a silent no-op.
            if (Files.exists(path) && Files.isDirectory(path)) {
                for (final SegmentDTO segment : entry.segments()) {
                    final Path segmentFile = path.resolve(segment.path());
                    if (Files.exists(segmentFile)) {
                        LOG.debug("Deleting archive segment <{}>", segmentFile);
                        Files.delete(segmentFile);
                    }
                }
                final Path metadataFile = path.resolve(archiveConfigProvider.get().metadataFilename());
                if (Files.exists(metadataFile)) {
                    LOG.debug("Deleting archive metadata <{}>", metadataFile);
                    Files.delete(metadataFile);
                }

                // count() uses up the listing stream, which try-with-resources then closes.
                try (final var stream = Files.list(path)) {
                    if (stream.count() == 0) {
                        LOG.debug("Deleting archive directory <{}>", path);
                        Files.delete(path);
                    } else {
                        LOG.warn("Skipping deletion of <{}> because the directory is not empty!", path);
                    }
                }
            }
        } catch (IOException e) {
            // I/O errors are logged and not rethrown, so the caller cannot tell whether part of
            // the archive was left behind.
            LOG.error("Error deleting archive <{}> due to <{}>", path, ExceptionUtils.getRootCauseMessage(e), e);
        }

    }

    public void deleteIncompleteArchive(Path path) {
        try {
            LOG.info("Deleting incomplete archive in path <{}>", path);
            // Deletes recursively; commons-io returns without error when the directory does not
            // exist, so calling this on a path that was never created is harmless.
            FileUtils.deleteDirectory(path.toFile());
        } catch (IOException e) {
            LOG.error("Error deleting incomplete archive <{}> due to <{}>", path, ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    @Override
    public Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry) throws IOException {
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();
        final var path = outputPath(catalogEntry.archiveId(), catalogEntry.createdAt()).resolve(metadataFilename);
        // Empty when the metadata file is missing. A file that cannot be parsed also gives empty,
        // because readFile returns null.
        if (!Files.exists(path)) {
            LOG.debug("Archive metadata does not exist: {}", path);
            return Optional.empty();
        }

        final var metadata = readFile(path);
        return Optional.ofNullable(metadata);
    }

    @Override
    public Collection<IndexArchiveMetadata> loadAllMetadata() throws IOException {
        final ImmutableSet.Builder<IndexArchiveMetadata> builder = ImmutableSet.builder();
        final String metadataFilename = archiveConfigProvider.get().metadataFilename();

        // Checks every directory under the root for a metadata file, at any depth. Files that
        // cannot be parsed are skipped, and the ImmutableSet keeps equal metadata only once.
        Files.walkFileTree(outputRootPath(), new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                final Path metadataFile = dir.resolve(metadataFilename);
                if (Files.exists(metadataFile)) {
                    final var metadata = readFile(metadataFile);
                    if (metadata == null) {
                        return FileVisitResult.CONTINUE;
                    }

                    // Only return metadata files with a corresponding archive directory.
                    // It's possible that multiple backends are configured to use the same root path.
                    final var path = outputPath(metadata.archiveId(), metadata.createdAt());
                    // Derives the directory again with this backend's output template. Metadata
                    // whose derived directory does not exist belongs to some other layout sharing
                    // the root, and is skipped.
                    if (Files.exists(path)) {
                        builder.add(metadata);
                    } else {
                        LOG.warn("Skipping archive <{}> - it doesn't belong to backend <{}>",
                                metadata.archiveId(), title());
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        return builder.build();
    }

    @Override
    protected InputStream getSegmentInputStream(Path segmentPath) throws IOException {
        // Segments are read straight from the local file they were written to.
        return Files.newInputStream(segmentPath);
    }

    @Nullable
    private IndexArchiveMetadata readFile(Path path) {
        try (final var inputStream = Files.newInputStream(path)) {
            // Reads the file into the converter's DTO class and then converts it. Jackson parse
            // errors are IOExceptions, so malformed JSON also gives null.
            return converter.fromDto(getObjectMapper().readValue(inputStream, converter.dtoClass()));
        } catch (IOException e) {
            LOG.error("Unable to parse JSON file: " + path, e);
            return null;
        }
    }

    private IndexArchiveMetadata buildMetadata(final ArchiveJobParameters jobParameters,
                                               final SegmentMetadataCollector metadataCollector,
                                               final Duration creationDuration,
                                               long timestampMin,
                                               long timestampMax) throws IOException {
        // collect segment metadata
        try (var stream = Files.list(jobParameters.outputPath())) {
            // Keeps only files whose names start with the segment prefix, which leaves out the
            // metadata file. Each name must match the name under which the writer registered that
            // segment in the collector.
            final var segments = stream
                    .filter(path -> path.getFileName().toString().startsWith(archiveConfigProvider.get().segmentFilenamePrefix()))
                    .map(path -> {
                        final var archiveName = path.getFileName().toString();
                        var segmentMetadata = metadataCollector.getSegment(archiveName);
                        return IndexArchiveSegment.builder()
                                .path(archiveName)
                                .size(getFileSize(path))
                                .rawSize(segmentMetadata.uncompressedSize())
                                .compressionType(archiveConfigProvider.get().segmentCompressionType())
                                .checksum(Checksum.of(segmentMetadata.getHash(), archiveConfigProvider.get().segmentChecksumType()))
                                .build();
                    })
                    .collect(Collectors.toSet());

            // The min and max epoch timestamps become UTC DateTimes here, for example 0 becomes
            // 1970-01-01T00:00:00Z.
            return metadataGenerator.createMetadata(jobParameters,
                    segments,
                    creationDuration,
                    new DateTime(timestampMin, DateTimeZone.UTC),
                    new DateTime(timestampMax, DateTimeZone.UTC)
            );
        }
    }

    private void writeMetadata(IndexArchiveMetadata metadata, Path outputPath) throws IOException {
        final Path metadataFile = outputPath.resolve(archiveConfigProvider.get().metadataFilename());

        // The file is written before the database row. archiveExists treats an archive as finished
        // only once that row exists beside the directory.
        JsonMetadataWriter.write(metadataFile, metadata, getObjectMapper());

        // also store the metadata in the database so we can access it easily
        archiveMetadataService.save(DtoConverter.toDbDto(metadata, id()));
    }

    private long getFileSize(Path path) {
        try {
            return Files.size(path);
        } catch (final IOException e) {
            LOG.error("Error getting file size for " + path, e);
            // -1 marks an unknown size instead of failing the whole metadata build.
            return -1;
        }
    }
}
