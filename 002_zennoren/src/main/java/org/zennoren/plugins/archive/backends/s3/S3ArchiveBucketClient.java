/*
 * Implements the archive bucket operations on top of an S3BackendClient, to which it passes most
 * calls unchanged. Listing and prefix deletion fetch the whole object listing from the client and
 * filter the keys locally. The results are sets of BucketFile (key and size) or of keys, so
 * repeated entries collapse into one.
 */
package org.zennoren.plugins.archive.backends.s3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.backends.ArchiveBucketClient;
import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;

import software.amazon.awssdk.services.s3.model.S3Object;

public class S3ArchiveBucketClient implements ArchiveBucketClient {
    private final S3BackendClient s3BackendClient;

    public S3ArchiveBucketClient(S3BackendClient s3BackendClient) {
        this.s3BackendClient = s3BackendClient;
    }

    @Override
    public boolean fileExists(String fileName) {
        return s3BackendClient.doesFileExist(fileName);
    }

    @Override
    public InputStream downloadAsStream(String file) {
        return s3BackendClient.openRemoteFile(file);
    }

    @Override
    public void deleteFromPath(Path path) {
        // The prefix test is plain string matching on path.toString(). For example, "archive/a"
        // also matches "archive/ab/x", and every matching key is passed to one deleteObjects call.
        final Set<String> incompleteArchiveFiles = s3BackendClient.listObjects().stream().map(S3Object::key)
                .filter(key -> key.startsWith(path.toString()))
                .collect(Collectors.toSet());
        s3BackendClient.deleteObjects(incompleteArchiveFiles);
    }

    @Override
    public void uploadFile(Path path, String uploadPath) {
        try {
            s3BackendClient.uploadFile(path.toFile(), uploadPath);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown unchecked with the local path and target
            // key, keeping the cause.
            throw new RuntimeException("Failed to upload file %s to %s".formatted(path, uploadPath), e);
        }
    }

    @Override
    public Set<BucketFile> listFilesWithPrefix(String prefix) {

        // A key is kept when it starts with prefix. An empty listing yields an empty set.
        return s3BackendClient.listObjects().stream()
                .filter(s3Object -> s3Object.key().startsWith(prefix))
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    public void createBucketIfNotExists() {
        s3BackendClient.createBucket();
    }

    @Override
    public Set<BucketFile> listFilesContain(String text) {
        // Only keys that end with text are kept; a match elsewhere in the key is not included.
        return s3BackendClient.listObjects().stream()
                .filter(s3Object -> s3Object.key().endsWith(text))
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    @Override
    public void uploadFileWithProgress(File localFile, String uploadPath, long documentCount, ArchivingProgressMonitor progressMonitor) throws IOException, ExecutionException, InterruptedException {
        s3BackendClient.uploadFileWithProgress(localFile, uploadPath, documentCount, progressMonitor);
    }

    @Override
    public void cleanup() {
        s3BackendClient.cleanup();
    }

    @Override
    public boolean bucketExists() {
       return s3BackendClient.checkBucket();
    }

    private BucketFile toBucketFile(S3Object bucketObject) {
        // Only the key and object size carry over into the BucketFile.
        return new BucketFile(bucketObject.key(), bucketObject.size());
    }
}
