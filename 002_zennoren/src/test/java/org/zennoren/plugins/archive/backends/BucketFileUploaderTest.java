/*
 * Drives the bucket uploader with an in-memory bucket client that records each upload path and can
 * fail on one chosen path. Each test starts the uploader with a progress monitor, queues spooled
 * segment files, then waits for shutdown. In the first test every segment is uploaded in queue
 * order, its document count reaches the monitor and its local file is deleted. In the second the
 * failure is rethrown, the monitor is cancelled and later queueing is refused.
 */
package org.zennoren.plugins.archive.backends;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.backends.bucket.BucketFileUploader;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Segments are uploaded in the background while spooling goes on; a failed upload cancels the archive run. */
class BucketFileUploaderTest {
    @TempDir
    Path spool;

    /**
     * Appended to from the uploader's background thread and read by the test thread, hence a
     * thread-safe list.
     */
    private final List<String> uploaded = new CopyOnWriteArrayList<>();

    /**
     * failingPath is compared with each upload path; "none" matches nothing, so every upload
     * succeeds.
     */
    private ArchiveBucketClient bucket(String failingPath) {
        return new ArchiveBucketClient() {
            @Override
            public void uploadFileWithProgress(File localFile, String uploadPath, long documentCount, ArchivingProgressMonitor monitor) throws IOException {
                // Throws before recording or counting, so a failed segment adds neither a path nor
                // documents.
                if (uploadPath.equals(failingPath)) {
                    throw new IOException("bucket unreachable");
                }
                uploaded.add(uploadPath);
                monitor.addUploadedDocuments(documentCount);
            }

            // The other client operations return fixed answers: nothing exists or is listed, and
            // the bucket itself exists.
            @Override public boolean fileExists(String fileName) { return false; }
            @Override public InputStream downloadAsStream(String file) { return null; }
            @Override public void deleteFromPath(Path path) { }
            @Override public void uploadFile(Path path, String uploadPath) { }
            @Override public Set<BucketFile> listFilesWithPrefix(String prefix) { return Set.of(); }
            @Override public Set<BucketFile> listFilesContain(String text) { return Set.of(); }
            @Override public void cleanup() { }
            @Override public boolean bucketExists() { return true; }
        };
    }

    private File segment(String name) throws IOException {
        // Each segment holds a few bytes of text in the temporary spool directory, so its deletion
        // can be checked.
        return Files.writeString(spool.resolve(name), "data").toFile();
    }

    @Test
    void uploadsQueuedSegmentsInOrderAndRemovesTheSpooledFiles() throws Exception {
        final ArchivingProgressMonitor monitor = new ArchivingProgressMonitor("test_0");
        final File first = segment("seg-0");
        final File second = segment("seg-1");
        try (BucketFileUploader uploader = new BucketFileUploader(bucket("none"))) {
            // Started with the monitor before anything is queued.
            uploader.start(monitor);
            uploader.queueUpload(new BucketFileUploader.UploadRequest(first, "a/seg-0", 10));
            uploader.queueUpload(new BucketFileUploader.UploadRequest(second, "a/seg-1", 5));
            // Blocks until the queued segments are processed, so the assertions after the block
            // see the final state.
            uploader.waitforShutdown();
        }

        // Upload order follows queue order.
        assertThat(uploaded).containsExactly("a/seg-0", "a/seg-1");
        // 10 + 5 documents from the two requests.
        assertThat(monitor.getUploadedDocuments()).isEqualTo(15);
        // Spooled files are deleted once uploaded.
        assertThat(first).doesNotExist();
        assertThat(second).doesNotExist();
    }

    @Test
    void aFailedUploadCancelsTheRunAndIsRethrown() throws Exception {
        final ArchivingProgressMonitor monitor = new ArchivingProgressMonitor("test_0");
        try (BucketFileUploader uploader = new BucketFileUploader(bucket("a/seg-0"))) {
            uploader.start(monitor);
            // seg-0 fails in the client, and seg-1 is queued behind it.
            uploader.queueUpload(new BucketFileUploader.UploadRequest(segment("seg-0"), "a/seg-0", 10));
            uploader.queueUpload(new BucketFileUploader.UploadRequest(segment("seg-1"), "a/seg-1", 5));

            // The worker's IOException comes back out of waitforShutdown with its message intact.
            assertThatThrownBy(uploader::waitforShutdown).hasMessage("bucket unreachable");
            // Once the run has failed, the uploader refuses new work.
            assertThatThrownBy(() -> uploader.queueUpload(new BucketFileUploader.UploadRequest(segment("seg-2"), "a/seg-2", 1)))
                    .isInstanceOf(IllegalStateException.class);
        }

        assertThat(monitor.isCancelled()).isTrue();
        // seg-1 is never uploaded after seg-0 fails, so nothing is recorded.
        assertThat(uploaded).isEmpty();
    }
}
