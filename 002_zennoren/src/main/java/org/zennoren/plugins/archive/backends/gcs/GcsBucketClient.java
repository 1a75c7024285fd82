/*
 * Implements the archive bucket operations on a Google Cloud Storage bucket: existence checks,
 * listing, streamed download, prefix deletion and uploads. Uploads with progress take one of two
 * paths, picked by file size and configuration. The buffered path streams the whole file into one
 * object. The composite path splits the file into byte-range chunks, uploads them on a private
 * thread pool, composes them into the target object and then deletes the chunk objects. Both paths
 * report document counts to the progress monitor as they go and stop early when it reports
 * cancellation.
 */
package org.zennoren.plugins.archive.backends.gcs;

import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.zennoren.plugins.archive.backends.ArchiveBucketClient;
import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.graylog2.plugin.Tools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GcsBucketClient implements AutoCloseable, ArchiveBucketClient {
    private static final Logger LOG = LoggerFactory.getLogger(GcsBucketClient.class);
    /**
     * Size in bytes of the read buffer allocated for each buffered upload and each chunk upload.
     */
    private final int bufferSize;
    private final Storage storage;
    private final String bucketName;
    private final UploadChunkFactory uploadChunkFactory;
    private final ArchiveGcsConfiguration gcsConfig;
    private final long parallelCompositeUploadFileSizeThreshold;

    public GcsBucketClient(Storage storage, String bucketName, UploadChunkFactory uploadChunkFactory, ArchiveGcsConfiguration archiveGcsConfiguration, int bufferSize) {
        this.storage = storage;
        this.bucketName = bucketName;
        this.uploadChunkFactory = uploadChunkFactory;
        this.gcsConfig = archiveGcsConfiguration;
        // Converted to bytes once here, so each upload decision is a plain long comparison.
        this.parallelCompositeUploadFileSizeThreshold = archiveGcsConfiguration.parallelCompositeUploadFileSizeThreshold().toBytes();
        this.bufferSize = bufferSize;
    }

    @Override
    public boolean fileExists(final String fileName) {
        final BlobId blobId = BlobId.of(bucketName, fileName);
        // Asks only for the NAME field to keep the metadata response small; the library returns
        // null for a missing object, which maps to false.
        return storage.get(blobId, Storage.BlobGetOption.fields(Storage.BlobField.NAME)) != null;
    }

    @Override
    public InputStream downloadAsStream(String file) {
        Blob blob = storage.get(bucketName, file);
        if (blob == null) {
            // A missing object fails fast here rather than surfacing later as a read error on the
            // returned stream.
            throw new GcsFileNotFoundException("File %s not found in bucket %s".formatted(file, bucketName));
        }
        return Channels.newInputStream(blob.reader());
    }

    @Override
    public void deleteFromPath(Path path) {
        // Fetches only object IDs, and iterateAll follows every result page, so all objects whose
        // names start with the path string are gathered before one batch delete.
        Iterable<Blob> blobs = storage.list(bucketName,
                Storage.BlobListOption.prefix(path.toString()),
                Storage.BlobListOption.fields(Storage.BlobField.ID)).iterateAll();

        List<BlobId> blobIds = StreamSupport.stream(blobs.spliterator(), false)
                .map(BlobInfo::getBlobId).toList();

        storage.delete(blobIds);
    }

    @Override
    public void uploadFile(final Path path, final String uploadPath) {
        BlobId blobId = BlobId.of(bucketName, uploadPath);
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
        try {
            storage.createFrom(blobInfo, path);
        } catch (IOException e) {
            throw new GcsFileUploadException(path, blobId, e);
        }
    }

    @Override
    public Set<BucketFile> listFilesWithPrefix(final String prefix) {
        return StreamSupport.stream(storage.list(bucketName, Storage.BlobListOption.prefix(prefix)).iterateAll().spliterator(), false)
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<BucketFile> listFilesContain(final String text) {
        // Lists the whole bucket and filters on the client, so the cost grows with the bucket
        // size, not with the number of matches.
        return StreamSupport.stream(storage.list(bucketName).iterateAll().spliterator(), false)
                .filter(blob -> blob.getName().contains(text))
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    @Override
    public void uploadFileWithProgress(final File localFile, final String uploadPath, final long documentCount, final ArchivingProgressMonitor monitor) throws IOException, InterruptedException, ExecutionException {

        // A cancelled job returns before the file is even measured, so no object is created.
        if (monitor.isCancelled()) {
            LOG.info("Canceling upload of file {}.", localFile);
            return;
        }

        final Path localFilePath = localFile.toPath();
        final long fileSize = Files.size(localFilePath);

        // Comparison is inclusive: a file whose size equals the threshold takes the composite
        // path.
        if (gcsConfig.isParallelCompositeUploadEnabled() && fileSize >= parallelCompositeUploadFileSizeThreshold) {
            parallelCompositeUpload(bucketName, uploadPath, localFilePath, fileSize, documentCount, monitor);
        } else {
            bufferedUpload(bucketName, uploadPath, localFilePath, fileSize, documentCount, monitor);
        }
    }

    @Override
    public void cleanup() {
        // No-op
    }

    private BucketFile toBucketFile(final Blob blob) {
        return new BucketFile(blob.getName(), blob.getSize());
    }

    @Override
    public boolean bucketExists() {
        try {
            // Any StorageException, not only "not found", is reported as a missing bucket.
            return this.storage.get(this.bucketName) != null;
        } catch (StorageException e) {
            return false;
        }
    }

    @Override
    public void close() {
        try {
            storage.close();
        } catch (Exception e) {
            // Storage.close declares a checked Exception; it is rethrown unchecked to fit the
            // interface's close signature.
            throw new IllegalStateException(e);
        }
    }

    private void parallelCompositeUpload(String bucketName, String objectName, Path localFilePath, final long fileSize, final long documentCount, final ArchivingProgressMonitor monitor) throws InterruptedException, ExecutionException {
        List<UploadChunkFactory.UploadChunk> uploadChunks = uploadChunkFactory.createUploadChunks(bucketName, objectName, localFilePath, fileSize, documentCount);
        List<BlobId> componentBlobIds = new ArrayList<>();

        // A new pool is created per upload and shut down in the finally block, so no threads
        // outlive the call.
        ExecutorService executor = createExecutorService();
        try {
            // Upload each chunk in parallel and collect results
            List<Future<BlobId>> futures = new ArrayList<>();
            for (UploadChunkFactory.UploadChunk uploadChunk : uploadChunks) {
                futures.add(executor.submit(() -> uploadFileChunk(uploadChunk, monitor)));
            }

            // Wait for all uploads to complete
            ExecutionException failure = null;
            for (Future<BlobId> future : futures) {
                // Futures are read in submission order, not completion order, so the list order
                // matches the chunk offsets. A failed chunk's ExecutionException is rethrown
                // once every chunk has been waited for.
                try {
                    // Only successfully uploaded chunk IDs are added, so cleanup deletes exactly
                    // the chunk objects that exist.
                    componentBlobIds.add(future.get());
                } catch (ExecutionException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }

            // Cancellation skips compose; the finally block still deletes the uploaded chunk
            // objects.
            if (monitor.isCancelled()) {
                return;
            }

            // Compose the final object from chunks
            composeObjects(bucketName, objectName, componentBlobIds);
        } finally {
            // Shutdown the executor and delete temporary components
            executor.shutdownNow();
            // Runs after compose as well, because the composed object no longer needs its source
            // components; with an empty list it deletes nothing.
            cleanupComponents(componentBlobIds);
        }
    }

    /**
     * Threads are daemons named "gcs-bucket-N", so a stuck upload cannot keep the JVM alive, and
     * uncaught errors are logged instead of silently lost.
     */
    private ExecutorService createExecutorService() {
        return Executors.newFixedThreadPool(
                gcsConfig.parallelCompositeUploadThreads(),
                new ThreadFactoryBuilder()
                        .setNameFormat("gcs-bucket-%d")
                        .setDaemon(true)
                        .setUncaughtExceptionHandler(new Tools.LogUncaughtExceptionHandler(LOG))
                        .build()
        );
    }

    /**
     * Uploads one byte range into its own object named after the chunk. When cancelled mid-stream
     * it still returns the blob ID so the partial object is deleted with the others. Its documents
     * are credited only when the range was fully written without cancellation.
     */
    private BlobId uploadFileChunk(UploadChunkFactory.UploadChunk chunk, ArchivingProgressMonitor monitor) {
        BlobId blobId = BlobId.of(chunk.bucket(), chunk.chunkName());
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();

        try (InputStream chunkStream = new ChunkedInputStream(chunk.file(), chunk.start(), chunk.length());
             WriteChannel writer = storage.writer(blobInfo);
             OutputStream out = Channels.newOutputStream(writer)) {

            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            // The read happens before the cancellation check, so at most one buffer is read and
            // discarded after cancellation.
            while ((bytesRead = chunkStream.read(buffer)) != -1 && !monitor.isCancelled()) {
                out.write(buffer, 0, bytesRead);
            }

            if (monitor != null && !monitor.isCancelled()) {
                monitor.addUploadedDocuments(chunk.documentCount());
            }

            return blobId;
        } catch (IOException e) {
            // I/O failures become unchecked so they travel through the Future as an
            // ExecutionException to parallelCompositeUpload.
            throw new GcsFileUploadException(chunk.file(), blobId, e);
        }
    }

    private void bufferedUpload(final String bucketName, final String objectName, final Path filePath, final long fileSize, final long documentCount, final ArchivingProgressMonitor monitor) {
        BlobId blobId = BlobId.of(bucketName, objectName);
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();

        // Estimates how many full-buffer reads the file needs, to spread document progress evenly.
        // Example: a 20 MiB file with an 8 MiB buffer gives ceil(2.5) = 3 reads, and 1000
        // documents gives 333 per read. The remainder call after the loop adds 1 to reach exactly
        // 1000.
        final int bufferReads = Math.max(1, (int) Math.ceil(fileSize / (double) bufferSize));
        final long docsPerBufferRead = documentCount / bufferReads;

        boolean cancelled = false;
        try (InputStream inputStream = Files.newInputStream(filePath);
             WriteChannel writer = storage.writer(blobInfo);
             OutputStream out = Channels.newOutputStream(writer)) {

            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            long totalDocsWritten = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1 && !monitor.isCancelled()) {
                out.write(buffer, 0, bytesRead);

                totalDocsWritten += docsPerBufferRead;
                monitor.addUploadedDocuments(docsPerBufferRead);
            }

            // If the loop ended with a value other than -1, it stopped because of cancellation
            // rather than end of file.
            cancelled = bytesRead != -1;
            if (!cancelled) {
                monitor.addUploadedDocuments(documentCount - totalDocsWritten);
            }
        } catch (IOException e) {
            // A failed stream may have left a partial object, so it is removed before the error is
            // rethrown.
            storage.delete(blobId);
            throw new GcsFileUploadException(filePath, blobId, e);
        }
        // Deletion happens after the try block, once closing the writer has completed the upload
        // and the object exists to delete.
        if (cancelled) {
            storage.delete(blobId);
        }
    }

    /**
     * Sources are added in list order, which parallelCompositeUpload keeps as chunk-offset order,
     * so the composed bytes match the local file.
     */
    private void composeObjects(String bucketName, String targetName, List<BlobId> sourceBlobIds) throws StorageException {
        Storage.ComposeRequest.Builder composeRequestBuilder = Storage.ComposeRequest.newBuilder()
                .setTarget(BlobInfo.newBuilder(BlobId.of(bucketName, targetName)).build());

        for (BlobId sourceId : sourceBlobIds) {
            composeRequestBuilder.addSource(sourceId.getName());
        }

        storage.compose(composeRequestBuilder.build());
    }

    private void cleanupComponents(List<BlobId> componentBlobIds) {
        for (BlobId blobId : componentBlobIds) {
            try {
                // Each delete failure is logged and skipped so the remaining components are still
                // attempted.
                storage.delete(blobId);
            } catch (StorageException e) {
                LOG.warn("Failed to delete component {}", blobId, e);
            }
        }
    }

    static class GcsFileNotFoundException extends RuntimeException {
        public GcsFileNotFoundException(String message) {
            super(message);
        }
    }

    static class GcsFileUploadException extends RuntimeException {
        public GcsFileUploadException(final Path filePath, final BlobId blobId, IOException e) {
            super("Failed to upload file %s to %s".formatted(filePath, blobId), e);
        }
    }

    // Reads at most length bytes of the file, beginning at start
    static class ChunkedInputStream extends InputStream {
        /**
         * Wraps a channel already positioned at the chunk start; closing this stream closes that
         * channel.
         */
        private final InputStream inputStream;
        private final long length;
        /**
         * Bytes delivered so far, counted from the chunk start, not from the start of the file.
         */
        private long position;

        public ChunkedInputStream(Path file, long start, long length) throws IOException {
            final SeekableByteChannel channel = Files.newByteChannel(file, StandardOpenOption.READ);
            channel.position(start);
            this.inputStream = Channels.newInputStream(channel);
            this.length = length;
            this.position = 0;
        }

        @Override
        public int read() throws IOException {
            if (position >= length) {
                return -1;
            }
            int result = inputStream.read();
            if (result != -1) {
                position++;
            }
            return result;
        }

        @Override
        public int read(@Nonnull byte[] b, int off, int len) throws IOException {
            if (position >= length) {
                return -1;
            }
            // Clamps the request to what is left in the range. Example: length 10, position 8 and
            // len 4096 read at most 2 bytes.
            int bytesToRead = (int) Math.min(len, length - position);
            int bytesRead = inputStream.read(b, off, bytesToRead);
            // End of file or a zero-byte read leaves the position unchanged.
            if (bytesRead > 0) {
                position += bytesRead;
            }
            return bytesRead;
        }

        @Override
        public void close() throws IOException {
            inputStream.close();
        }
    }
}
