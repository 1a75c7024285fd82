package org.zennoren.plugins.archive.backends.bucket;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.archive.backends.ArchiveBucketClient;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads finished segments while the next ones are still being spooled. Segments are queued by
 * the segment writers and uploaded in order on one background thread; each uploaded spool file is
 * deleted. The first failed upload cancels the job's monitor, and waitforShutdown() rethrows it.
 */
public class BucketFileUploader implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(BucketFileUploader.class);
    private static final UploadRequest END = new UploadRequest(new File(""), "", 0);

    private final ArchiveBucketClient bucketClient;
    private final LinkedBlockingQueue<UploadRequest> queue = new LinkedBlockingQueue<>();
    private final AtomicReference<Exception> failure = new AtomicReference<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("archive-segment-uploader-%d").setDaemon(true).build());
    private volatile boolean started = false;
    private volatile boolean shutdown = false;

    public BucketFileUploader(ArchiveBucketClient bucketClient) {
        this.bucketClient = bucketClient;
    }

    public void start(ArchivingProgressMonitor progressMonitor) {
        started = true;
        executor.submit(() -> {
            while (true) {
                final UploadRequest request;
                try {
                    request = queue.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (request == END) {
                    return;
                }
                // After a failure the remaining requests are only drained.
                if (failure.get() != null || progressMonitor.isCancelled()) {
                    continue;
                }
                try {
                    LOG.debug("Uploading segment <{}> to <{}>", request.localFile(), request.uploadPath());
                    bucketClient.uploadFileWithProgress(request.localFile(), request.uploadPath(), request.documentCount(), progressMonitor);
                    Files.deleteIfExists(request.localFile().toPath());
                } catch (Exception e) {
                    LOG.error("Failed to upload segment <{}> to <{}>", request.localFile(), request.uploadPath(), e);
                    failure.compareAndSet(null, e);
                    progressMonitor.setCancelled();
                }
            }
        });
    }

    /**
     * Throws IllegalStateException when the uploader was not started or is already shut down.
     */
    public void queueUpload(UploadRequest request) {
        if (!started || shutdown) {
            throw new IllegalStateException("Segment uploader is not running");
        }
        queue.add(request);
    }

    /**
     * Waits until every queued segment is uploaded, then rethrows the first upload failure.
     */
    public void waitforShutdown() throws Exception {
        shutdown();
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        final Exception e = failure.get();
        if (e != null) {
            throw e;
        }
    }

    private void shutdown() {
        if (!shutdown) {
            shutdown = true;
            queue.add(END);
            executor.shutdown();
        }
    }

    @Override
    public void close() {
        shutdown();
        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }
    }

    public record UploadRequest(File localFile, String uploadPath, long documentCount) {
    }
}
