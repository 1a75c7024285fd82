package org.zennoren.plugins.archive.backends;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;

/**
 * The object store operations a cloud archive backend (S3, GCS, Azure) works with.
 */
public interface ArchiveBucketClient {
    boolean fileExists(String fileName);

    InputStream downloadAsStream(String file);

    /**
     * Deletes every file whose key starts with the given path.
     */
    void deleteFromPath(Path path);

    void uploadFile(Path path, String uploadPath);

    Set<BucketFile> listFilesWithPrefix(String prefix);

    Set<BucketFile> listFilesContain(String text);

    /**
     * Uploads a spooled segment; its document count is added to the monitor's uploaded documents.
     */
    void uploadFileWithProgress(File localFile, String uploadPath, long documentCount, ArchivingProgressMonitor progressMonitor) throws IOException, ExecutionException, InterruptedException;

    /**
     * Releases what an aborted upload left behind.
     */
    void cleanup();

    boolean bucketExists();
}
