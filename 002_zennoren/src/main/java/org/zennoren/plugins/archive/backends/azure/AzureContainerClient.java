/*
 * Carries out the archive bucket operations against one Azure Blob Storage container. Every method
 * calls the container client directly, and blob names act as keys. The private upload method is
 * shared by both upload entry points; it applies the block size and concurrency from
 * ArchiveAzureConfiguration and allows one hour per upload. Listings map each blob to a BucketFile
 * with its name and content length.
 */
package org.zennoren.plugins.archive.backends.azure;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.models.ParallelTransferOptions;
import com.azure.storage.blob.options.BlobUploadFromFileOptions;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.backends.ArchiveBucketClient;
import org.zennoren.plugins.archive.backends.bucket.BucketFile;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The archive operations on one Azure Blob Storage container. Uploads are split into blocks of the
 * configured size and sent with the configured concurrency.
 */
public class AzureContainerClient implements ArchiveBucketClient {
    private static final Logger LOG = LoggerFactory.getLogger(AzureContainerClient.class);

    private final BlobContainerClient containerClient;
    private final ArchiveAzureConfiguration azureConfiguration;

    public AzureContainerClient(BlobContainerClient containerClient, ArchiveAzureConfiguration azureConfiguration) {
        this.containerClient = containerClient;
        this.azureConfiguration = azureConfiguration;
    }

    @Override
    public boolean fileExists(String fileName) {
        // Each call makes a remote request to the service; it reads no local state.
        return containerClient.getBlobClient(fileName).exists();
    }

    @Override
    public InputStream downloadAsStream(String file) {
        // The stream reads the blob from the service as it is consumed. The caller owns the stream
        // and must close it.
        return containerClient.getBlobClient(file).openInputStream();
    }

    /**
     * Deletes every blob whose name starts with the path.
     */
    @Override
    public void deleteFromPath(Path path) {
        // The prefix is the path's string form, and matching is by plain string prefix. So
        // deleting "archives/a1" also removes "archives/a10/..." blobs. The null argument means no
        // timeout for the listing.
        for (BlobItem blob : containerClient.listBlobs(new ListBlobsOptions().setPrefix(path.toString()), null)) {
            LOG.debug("Deleting blob <{}>", blob.getName());
            // deleteIfExists tolerates a blob that disappeared between listing and deletion.
            containerClient.getBlobClient(blob.getName()).deleteIfExists();
        }
    }

    @Override
    public void uploadFile(Path path, String uploadPath) {
        try {
            // Any failure is rethrown unchecked with both paths in the message, because this
            // interface method declares no checked exceptions.
            upload(path.toFile(), uploadPath);
        } catch (Exception e) {
            throw new RuntimeException("Failed to upload file %s to %s".formatted(path, uploadPath), e);
        }
    }

    @Override
    public Set<BucketFile> listFilesWithPrefix(String prefix) {
        // Prefix filtering happens on the service side. The Set drops nothing, because blob names
        // are unique within a container.
        return containerClient.listBlobs(new ListBlobsOptions().setPrefix(prefix), null).stream()
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    /**
     * Keeps blobs whose name ends with the text.
     */
    @Override
    public Set<BucketFile> listFilesContain(String text) {
        // Lists the whole container and filters by suffix in memory, so the cost grows with the
        // total number of blobs.
        return containerClient.listBlobs().stream()
                .filter(blob -> blob.getName().endsWith(text))
                .map(this::toBucketFile)
                .collect(Collectors.toSet());
    }

    @Override
    public void uploadFileWithProgress(File localFile, String uploadPath, long documentCount, ArchivingProgressMonitor progressMonitor) {
        // The documents are counted only after upload returns, so a failed upload adds nothing to
        // the monitor. Unlike uploadFile, exceptions from upload propagate unwrapped.
        upload(localFile, uploadPath);
        progressMonitor.addUploadedDocuments(documentCount);
    }

    /**
     * An upload either completes or leaves no blob behind, so there is nothing to release.
     */
    @Override
    public void cleanup() {
    }

    @Override
    public boolean bucketExists() {
        // True when the container itself exists, whatever blobs it holds.
        return containerClient.exists();
    }

    private void upload(File localFile, String uploadPath) {
        // The block size is converted to bytes for the SDK. For example, a configured block size
        // of 4 MiB sends a 20 MiB file as 5 blocks, with up to the configured number sent at once.
        final ParallelTransferOptions transferOptions = new ParallelTransferOptions()
                .setBlockSizeLong(azureConfiguration.getUploadBlockSize().toBytes())
                .setMaxConcurrency(azureConfiguration.getUploadMaxConcurrency());
        // An upload still running after one hour fails with an exception. The null argument passes
        // no extra request context.
        containerClient.getBlobClient(uploadPath).uploadFromFileWithResponse(
                new BlobUploadFromFileOptions(localFile.getPath()).setParallelTransferOptions(transferOptions),
                Duration.ofHours(1), null);
    }

    private BucketFile toBucketFile(BlobItem blob) {
        // The size is the blob's content length as reported by the listing.
        return new BucketFile(blob.getName(), blob.getProperties().getContentLength());
    }
}
