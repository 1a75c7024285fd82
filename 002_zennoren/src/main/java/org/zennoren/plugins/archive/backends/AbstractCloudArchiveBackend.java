/*
 * Archives one index into a cloud bucket and reads archives back from it, with subclasses
 * supplying the bucket-specific parts (deletion, spool root, bucket name, bucket preparation).
 * createArchive first skips the job if the archive's metadata file is already in the bucket and
 * clears any leftover spool directory. It then scrolls the index, either once or as one slice per
 * thread, into segment files in a local spool directory that mirrors the bucket layout, and queues
 * each finished segment on a shared BucketFileUploader. After every slice and upload has finished,
 * it checks the document counts, builds metadata from the uploaded segment listing, uploads that
 * metadata, saves it to the metadata service and removes the spool directory. On failure, or on a
 * failure in the count check, it deletes both the uploaded files and the spool directory.
 */
package org.zennoren.plugins.archive.backends;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.backends.bucket.BucketFileUploader;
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
import org.zennoren.plugins.archive.metadata.json.JsonMetadataWriter;
import org.zennoren.plugins.archive.segment.ArchiveSegmentWriter;
import org.zennoren.plugins.archive.segment.PostSegmentHook;
import org.zennoren.plugins.archive.segment.SegmentMetadataCollector;
import org.zennoren.plugins.archive.segment.checksum.Checksum;
import org.zennoren.plugins.archive.segment.json.JsonSegmentWriter;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.plugin.MessageFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields used below such as archiveConfig, converter, metadataGenerator, archiveMetadataService
 * and scrollBatchSize come from AbstractArchiveBackend.
 */
public abstract class AbstractCloudArchiveBackend extends AbstractArchiveBackend {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractCloudArchiveBackend.class);

    protected AbstractCloudArchiveBackend(ArchiveBackendConfig backendConfig,
                                          OutputTemplate.Factory outputTemplateFactory,
                                          MessageFactory messageFactory,
                                          Messages indexerMessages,
                                          ArchiveObjectMapperProvider objectMapperProvider,
                                          ArchiveConfigProvider archiveConfig,
                                          ArchiveMetadataService archiveMetadataService,
                                          IndexTools indexTools,
                                          int scrollBatchSize,
                                          IndexArchiveMetadataGenerator metadataGenerator,
                                          IndexArchiveMetadata.Converter indexArchiveMetadataConverter) {
        super(backendConfig, outputTemplateFactory, messageFactory, indexerMessages, objectMapperProvider, archiveConfig, archiveMetadataService, indexTools, scrollBatchSize, metadataGenerator, indexArchiveMetadataConverter);
    }

    @Override
    public void deleteArchive(CatalogEntryDTO catalogEntry) {
        // A catalog entry may only be deleted by the backend whose id it records, so one backend
        // cannot remove files under another backend's configuration; the files removed are the
        // whole output path recomputed from archive id and creation date.
        if (!id().equals(catalogEntry.backendId())) {
            throw new IllegalArgumentException("Catalog entry <" + catalogEntry.id() + "> does not belong to backend <" + id() + ">");
        }
        deleteFromPath(outputPath(catalogEntry.archiveId(), catalogEntry.createdAt()));
    }

    /**
     * Called by deleteArchive and by every cleanup path through deleteIncompleteArchive, including
     * when only part of an archive, or nothing at all, has been uploaded yet.
     */
    protected abstract void deleteFromPath(Path targetPath);

    protected abstract String backendSettingsSpoolDirectory();

    /**
     * Used here only for the log line written when archiving starts.
     */
    protected abstract String bucketName();

    /**
     * Hook run by the private prepareForArchive after the existing-archive check and stale spool
     * cleanup, and before the spool directory is created.
     */
    protected abstract void prepareForArchive(ArchiveBucketClient bucketClient);

    /**
     * Returns every readable metadata file in the bucket that sits where its own content says it
     * should; unreadable files are dropped because readMetadataFile returns null for them.
     */
    protected ImmutableSet<IndexArchiveMetadata> loadAllMetadata(ArchiveBucketClient bucketClient) {
        final String metadataFilename = archiveConfig.metadataFilename();
        // The listing matches any name containing the metadata filename, so unrelated or relocated
        // files can appear here and are filtered out below.
        final List<String> metaDataFilePaths = bucketClient.listFilesContain(metadataFilename).stream()
                .map(BucketFile::name)
                .toList();
        final ImmutableSet.Builder<IndexArchiveMetadata> builder = ImmutableSet.builder();
        metaDataFilePaths.forEach(metadataPath -> {
            final IndexArchiveMetadata metadata = readMetadataFile(metadataPath, bucketClient);
            if (metadata == null) {
                return;
            }
            // The expected location is recomputed from the metadata's own archive id and creation
            // date. For example, metadata for an archive whose output path is a/b found at
            // x/y/meta.json is skipped, while one found at a/b/meta.json is kept.
            final String outputPath = outputPath(metadata.archiveId(), metadata.createdAt()).toString();
            // Only pick up files in the backend's output path
            if (metadataPath.startsWith(outputPath + "/")) {
                builder.add(metadata);
            } else {
                LOG.warn("Skipping archive <{}> - it doesn't belong to path <{}> of backend <{}>", metadata.archiveId(), metadataPath, title());
            }
        });
        return builder.build();
    }

    /**
     * Reads the metadata file at the exact key outputPath/metadataFilename; any download or parse
     * failure yields an empty Optional rather than an exception.
     */
    protected Optional<IndexArchiveMetadata> load(CatalogEntryDTO catalogEntry, ArchiveBucketClient bucketClient) {
        final String metadataFilename = archiveConfig.metadataFilename();
        final String path = outputPath(catalogEntry.archiveId(), catalogEntry.createdAt())
                .resolve(metadataFilename)
                .toString();
        final IndexArchiveMetadata metadata = readMetadataFile(path, bucketClient);
        return Optional.ofNullable(metadata);
    }

    // ---------------------------------------------------------------------------------------------------
    // ARCHIVING
    // ---------------------------------------------------------------------------------------------------

    protected void createArchive(String archiveId,
                                 String indexName,
                                 Optional<Set<String>> streams,
                                 ArchivingProgressMonitor progress,
                                 DateTime archiveCreationDate,
                                 long totalDocuments,
                                 int parallelism,
                                 ArchiveBucketClient bucketClient) throws ArchivingException {
        // The spool directory is the same relative path under the local spool root, so a spool
        // file's path minus that root is its bucket key.
        final Path outputPath = outputPath(archiveId, archiveCreationDate);
        final ArchiveJobParameters jobParams = ArchiveJobParameters.create(indexName, streams, archiveId, outputPath, totalDocuments, archiveCreationDate, parallelism);
        final Path spoolDirectory = getSpoolDirectory(outputPath);

        // prepare the directory and upload bucket for the archive
        if (!prepareForArchive(jobParams, spoolDirectory, bucketClient)) return;

        // prepare segment metadata collector and a timer for the resulting metadata
        final SegmentMetadataCollector segmentMetadataCollector = new SegmentMetadataCollector();
        // Stopped before createArchiveMetaData, so the recorded creation time covers spooling,
        // uploading and the count checks but not writing the metadata.
        final Stopwatch archiveCreationTimer = Stopwatch.createStarted();
        // A pool exists only for parallel runs; it stays null otherwise, which is why the catch
        // block checks for null before shutting it down.
        final ExecutorService segmentUploaderThreadPool = parallelism > 1 ? getExecutorService(parallelism) : null;
        // Atomic because every slice adds the total hits returned by its own scroll from a pool
        // thread; the sum is compared with the processed count after the run.
        final AtomicLong scrollTotal = new AtomicLong(0);

        // spawn segment collectors and uploaders in their own thread and collect metadata
        try (final BucketFileUploader bucketFileUploader = new BucketFileUploader(bucketClient)) {
            // Started before any segment is written, because each writer's PostSegmentHook queues
            // uploads on this uploader as soon as a segment is complete. Try-with-resources closes
            // it on every exit path.
            bucketFileUploader.start(progress);
            // Holds the first error so that waitforShutdown still runs before the error is
            // re-thrown.
            Exception failure = null;

            if (parallelism > 1) {
                // One task per slice number; with parallelism 3 the slices are 0, 1 and 2. The
                // checked ArchivingException is wrapped because a Runnable cannot throw it, and
                // future.get reports it as an ExecutionException.
                final List<? extends Future<?>> archivingFutures =
                        IntStream.range(0, parallelism)
                                .mapToObj(slice -> segmentUploaderThreadPool.submit(() -> {
                                    try {
                                        scrollTotal.addAndGet(archiveIntoSegments(jobParams, progress, bucketFileUploader, segmentMetadataCollector, slice, bucketClient));
                                    } catch (ArchivingException e) {
                                        throw new RuntimeException(e);
                                    }
                                }))
                                .toList();

                for (Future<?> future : archivingFutures) {
                    // wait for every slice; the first failure is re-thrown below to use one common catch block
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        // Later slice failures are dropped, but the loop keeps waiting so that no
                        // slice is still writing when the pool is shut down.
                        if (failure == null) {
                            failure = e;
                        }
                    }
                }
                // Called only after every future has completed, failed ones included. On
                // interruption, the catch block uses shutdownNow to interrupt any slices still running.
                segmentUploaderThreadPool.shutdown();
            } else {
                try {
                    // A null slice makes archiveIntoSegments run a single unsliced scroll.
                    scrollTotal.addAndGet(archiveIntoSegments(jobParams, progress, bucketFileUploader, segmentMetadataCollector, null, bucketClient));
                } catch (ArchivingException e) {
                    failure = e;
                }
            }

            // wait for in-flight uploads to complete and join the uploader threads
            bucketFileUploader.waitforShutdown();
            if (failure != null) {
                throw failure;
            }
        } catch (Exception e) {
            // Also reached by failures from the uploader itself, by an interrupted future.get, and
            // by the re-thrown slice failure. In the parallel case, e is then an
            // ExecutionException wrapping the RuntimeException that wraps the ArchivingException.
            LOG.warn("Exception while creating segments", e);
            if (segmentUploaderThreadPool != null) {
                segmentUploaderThreadPool.shutdownNow();
            }
            // clean up the bucket client
            bucketClient.cleanup();
            // delete the uploaded parts and the spool directory
            deleteIncompleteArchive(spoolDirectory, outputPath);
            throw new ArchivingException(e);
        }

        // Read only after the uploader has been joined, so these counters no longer change.
        final long processedDocuments = progress.getProcessedDocuments();
        final long writtenDocuments = progress.getWrittenDocuments();
        final long uploadedDocuments = progress.getUploadedDocuments();
        final long scrollTotalHits = scrollTotal.get();

        // is the job cancelled? then clean up, delete the incomplete archive and finish
        if (progress.isCancelled()) {
            // Returns without throwing, so a cancelled job ends quietly with its uploaded files
            // and spool directory removed.
            LOG.warn("Archiving job has been cancelled. Spooled {} and uploaded {} out of {} documents.",
                    writtenDocuments, uploadedDocuments, totalDocuments);
            bucketClient.cleanup();
            deleteIncompleteArchive(spoolDirectory, outputPath);
            return;
        }

        // did the scroll deliver every document it reported in the hit count? if not something is wrong and we should bail out
        if (processedDocuments < scrollTotalHits) {
            // Example: the slices report 1000 total hits but only 990 documents were processed.
            // The archive is deleted and the job fails, so the caller gets an exception instead of
            // a finished archive.
            final String errorMsg = String.format(Locale.ENGLISH,
                    "Uploaded %d (spooled %d) out of %d documents of index %s (scroll reported %d total hits, parallelism=%d). " +
                            "The scroll did not deliver all documents it reported, not deleting/closing index %s",
                    uploadedDocuments, writtenDocuments, totalDocuments, indexName, scrollTotalHits, parallelism, indexName);
            LOG.error(errorMsg);
            deleteIncompleteArchive(spoolDirectory, outputPath);
            throw new ArchivingException(errorMsg);
        }

        // a scroll can deliver fewer documents than the count API reported if documents were deleted after the count was taken.
        // those missing documents are not treated as a data loss
        if (processedDocuments < totalDocuments) {
            // Example: the count API reported 1000, the scroll reported and delivered 990. Because
            // the scroll check above passed, this case only logs a warning and archiving
            // continues.
            LOG.warn("Uploaded {} (spooled {}) out of {} documents of index {} (scroll reported {} total hits, parallelism={}). " +
                            "The count API reported more documents than the scroll observed at query time. No data loss.",
                    uploadedDocuments, writtenDocuments, totalDocuments, indexName, scrollTotalHits, parallelism);
        }

        // create and upload metadata about the archive
        final Duration archiveCreationTime = Duration.millis(archiveCreationTimer.stop().elapsed(TimeUnit.MILLISECONDS));
        // Metadata is written only after every check has passed, and its presence in the bucket is
        // what later marks the archive as complete.
        createArchiveMetaData(jobParams, progress, archiveCreationTime, segmentMetadataCollector, bucketClient);
        LOG.info("Archived {} out of {} documents in index {} (scroll reported {}, parallelism={}).",
                processedDocuments, totalDocuments, indexName, scrollTotalHits, parallelism);
    }

    /**
     * Returns false, and the job is skipped without error, when the metadata file already exists
     * in the bucket; since metadata is uploaded last, that means a finished archive. A leftover
     * spool directory signals an earlier interrupted run, so its bucket files and spool files are
     * removed first. Any exception becomes an ArchivingException.
     */
    private boolean prepareForArchive(ArchiveJobParameters jobParams, Path spoolDirectory, ArchiveBucketClient bucketClient) throws ArchivingException {
        try {
            if (bucketClient.fileExists(jobParams.withOutputPath(archiveConfig.metadataFilename()))) {
                LOG.warn("Archive \"{}\" for index \"{}\" already exists, not running archive job!",
                        jobParams.archiveId(), jobParams.indexName());
                return false;
            }

            if (Files.exists(spoolDirectory)) {
                // this means that the spool directory already exists, and that possibly the archiving job has been restarted,
                // even though there was already an archive written to the spool directory before.
                // just delete the directory and the potentially uploaded parts and then start from scratch.
                deleteIncompleteArchive(spoolDirectory, jobParams.outputPath());
            }
            // This one-argument call is the subclass hook, not a recursive call.
            prepareForArchive(bucketClient);
            // Creates missing parent directories under the spool root as well.
            Files.createDirectories(spoolDirectory);
            return true;
        } catch (Exception e) {
            LOG.error("Unable to set up archiving bucket or spool directory", e);
            throw new ArchivingException(e);
        }
    }

    /**
     * Runs one slice, or the whole index when slice is null, through its own JsonSegmentWriter in
     * the shared spool directory. It returns the scroll's reported total hits from
     * archiveWithDynamicBatchSize. On error it marks the job cancelled before throwing, and it
     * always closes the writer; a close failure is only logged.
     */
    private long archiveIntoSegments(ArchiveJobParameters jobParams, ArchivingProgressMonitor progress, BucketFileUploader bucketFileUploader, SegmentMetadataCollector segmentMetadataCollector, @Nullable Integer slice, ArchiveBucketClient bucketClient) throws ArchivingException {
        final ArchiveSegmentWriter segmentWriter;
        final Path spoolDirectory = getSpoolDirectory(jobParams.outputPath());
        try {
            // Each slice's writer gets a hook bound to the one uploader that all slices share, so
            // finished segments from every slice go to the same upload queue.
            final PostSegmentHook segmentUploadCallback = m -> queueSegmentUpload(bucketFileUploader, jobParams.outputPath(), m);
            segmentWriter = new JsonSegmentWriter(spoolDirectory, archiveConfig, segmentMetadataCollector, getObjectMapper(), segmentUploadCallback, slice);
        } catch (Exception e) {
            LOG.error("Unable to create JSON segment writer for archive <{}>", jobParams.archiveId(), e);
            throw new ArchivingException(e);
        }

        // Limits the "Archiving to bucket" log line to one per job: the unsliced run or slice 0.
        if ((slice == null) || (slice == 0)) {
            LOG.info("Archiving to bucket <{}>", bucketName());
        }

        try {
            return archiveWithDynamicBatchSize(jobParams, progress, segmentWriter, scrollBatchSize, slice);
        } catch (Exception e) {
            LOG.error("Error while spooling from index <{}>", jobParams.indexName(), e);

            // cancel job on upload error
            progress.setCancelled();

            throw new ArchivingException(e);
        } finally {
            try {
                segmentWriter.close();
            } catch (IOException e) {
                LOG.error("Unable to close segment writer", e);
            }
        }
    }

    /**
     * Maps a finished segment to its spool file and bucket key, then queues it together with its
     * document count. For output path a/b and segment seg-1, the local file is <spool
     * root>/a/b/seg-1 and the key is a/b/seg-1.
     */
    private void queueSegmentUpload(BucketFileUploader uploader, Path outputPath, SegmentMetadataCollector.Metadata metadata) throws IllegalStateException {
        final Path spoolDirectory = getSpoolDirectory(outputPath);
        final String segmentName = metadata.getSegmentName();
        final File localFile = spoolDirectory.resolve(segmentName).toFile();
        final String outputSegmentPath = outputPath.resolve(segmentName).toString();
        final long segmentDocCount = metadata.getDocumentCounter().getCount();
        uploader.queueUpload(new BucketFileUploader.UploadRequest(localFile, outputSegmentPath, segmentDocCount));
    }

    /**
     * Any failure (missing object, unreadable JSON, conversion error) is logged at debug level and
     * returned as null, which every caller treats as "no metadata"; the download stream is closed
     * by try-with-resources.
     */
    private IndexArchiveMetadata readMetadataFile(String path, ArchiveBucketClient bucketClient) {
        try (final InputStream inputStream = bucketClient.downloadAsStream(path)) {
            return converter.fromDto(getObjectMapper().readValue(inputStream, converter.dtoClass()));
        } catch (Exception e) {
            LOG.debug("Could not load metadata file {}", path, e);
            return null;
        }
    }

    /**
     * Deletes the spool directory only after metadata is built, uploaded and saved. Any failure in
     * those steps removes the entire archive, including segments that were already uploaded, and
     * fails the job.
     */
    private void createArchiveMetaData(ArchiveJobParameters jobParams,
                                       ArchivingProgressMonitor progress,
                                       Duration archiveCreationTime,
                                       SegmentMetadataCollector segmentMetadataCollector,
                                       ArchiveBucketClient bucketClient) throws ArchivingException {
        final Path outputPath = jobParams.outputPath();
        final Path spoolDirectory = getSpoolDirectory(outputPath);
        try {
            final IndexArchiveMetadata metadata = buildMetadata(jobParams, segmentMetadataCollector, archiveCreationTime, progress.getTimestampMin(), progress.getTimestampMax(), bucketClient);
            writeMetadata(metadata, spoolDirectory, bucketClient);
            deleteSpoolDirectory(spoolDirectory);
        } catch (Exception e) {
            final String msg = "Unable to build, write and upload archive metadata <" + spoolDirectory.resolve(archiveConfig.metadataFilename()) + ">";
            LOG.error(msg, e);
            // cleanup on error
            deleteIncompleteArchive(spoolDirectory, outputPath);
            throw new ArchivingException(msg, e);
        }
    }

    /**
     * Builds the segment list from the bucket listing, so only segments that were actually
     * uploaded appear. The stored size comes from the bucket, while the raw size and hash come
     * from the collector, looked up by segment name.
     */
    private IndexArchiveMetadata buildMetadata(ArchiveJobParameters jobParams,
                                               SegmentMetadataCollector metadataCollector,
                                               Duration archiveCreationTime,
                                               long timestampMin, long timestampMax,
                                               ArchiveBucketClient bucketClient) {
        final String prefix = jobParams.withOutputPath(archiveConfig.segmentFilenamePrefix());
        final Set<IndexArchiveSegment> segments = bucketClient.listFilesWithPrefix(prefix).stream()
                .map(bucketFile -> {
                    // Turns the key back into the segment name by dropping the output path and one
                    // separator; for output path a/b, key a/b/seg-1 becomes seg-1 (prefix length
                    // 4).
                    final String segmentName = bucketFile.name().substring((jobParams.outputPath() + "/").length());
                    final SegmentMetadataCollector.Metadata metadata = metadataCollector.getSegment(segmentName);
                    return IndexArchiveSegment.builder()
                            .path(segmentName)
                            .size(bucketFile.sizeInBytes())
                            .rawSize(metadata.uncompressedSize())
                            .compressionType(archiveConfig.segmentCompressionType())
                            .checksum(Checksum.of(metadata.getHash(), archiveConfig.segmentChecksumType()))
                            .build();
                })
                .collect(Collectors.toSet());
        // The collected minimum and maximum timestamps are epoch milliseconds and are converted to
        // UTC DateTimes here.
        return metadataGenerator.createMetadata(jobParams, segments, archiveCreationTime, new DateTime(timestampMin, DateTimeZone.UTC), new DateTime(timestampMax, DateTimeZone.UTC));
    }

    /**
     * Writes the local file first, uploads it next, and saves the database entry last, so a
     * database entry is only created after the upload has succeeded.
     */
    private void writeMetadata(IndexArchiveMetadata metadata, Path spoolDirectory, ArchiveBucketClient bucketClient) throws IOException {
        final Path metadataFile = spoolDirectory.resolve(archiveConfig.metadataFilename());
        JsonMetadataWriter.write(metadataFile, metadata, getObjectMapper());
        // upload to the bucket
        bucketClient.uploadFile(metadataFile, getUploadPathFromSpoolFile(metadataFile).toString());
        // store in the metadata service
        archiveMetadataService.save(DtoConverter.toDbDto(metadata, id()));
    }

    /**
     * Errors are only logged, so cleanup never replaces the exception that triggered it.
     */
    private void deleteSpoolDirectory(Path spoolDirectory) {
        try {
            LOG.debug("Deleting archive in spool directory <{}>", spoolDirectory);
            FileUtils.deleteDirectory(spoolDirectory.toFile());
        } catch (IOException e) {
            LOG.error("Couldn't delete archive in spool directory <{}>", spoolDirectory, e);
        }
    }

    /**
     * Path.resolve mirrors the output path below the root only while outputPath is relative; an
     * absolute outputPath would be returned unchanged.
     */
    private Path getSpoolDirectory(Path outputPath) {
        return Paths.get(backendSettingsSpoolDirectory()).resolve(outputPath);
    }

    /**
     * Example: with root /var/spool, the file /var/spool/a/b/meta.json becomes the key
     * a/b/meta.json (root length 10 plus 1 separator stripped).
     */
    private Path getUploadPathFromSpoolFile(Path spoolPath) {
        return Paths.get(spoolPath.toString().substring(backendSettingsSpoolDirectory().length() + 1));
    }

    /**
     * Removes the bucket files first and then the local spool directory.
     */
    private void deleteIncompleteArchive(Path spoolDirectory, Path outputPath) {
        deleteFromPath(outputPath);
        deleteSpoolDirectory(spoolDirectory);
    }
}
