/*
 * Works with one S3 bucket through a synchronous and an asynchronous AWS SDK client that share the
 * same credentials, region and optional endpoint. uploadFile sends files no larger than
 * UPLOAD_CHUNK_SIZE with a single put. Larger files go as a multipart upload: the parts are read
 * from disk and sent in parallel, with no more than MAX_CONCURRENT_UPLOADS in flight, and
 * documents are credited to the monitor as each part finishes. While a multipart upload is
 * unfinished, its abort request is kept in a field so cleanup() can abort it. Listing pages
 * through every object, and deletion sends keys in batches of 1000.
 */
package org.zennoren.plugins.archive.backends.s3;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.zennoren.integrations.aws.AWSAuthFactory;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.common.S3Clients;
import org.graylog2.shared.SuppressForbidden;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.BucketAlreadyExistsException;
import software.amazon.awssdk.services.s3.model.BucketAlreadyOwnedByYouException;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateBucketRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

@NotThreadSafe
public class S3BackendClient {

    private static final Logger LOG = LoggerFactory.getLogger(S3BackendClient.class);

    /**
     * Size of a single multipart upload chunk.
     */
    public static final int UPLOAD_CHUNK_SIZE = 1024 * 1024 * 10;

    /**
     * Limit on the number of chunk uploads running at the same time.
     */
    public static final int MAX_CONCURRENT_UPLOADS = 5;

    /**
     * Used only when an endpoint URI is configured but no region is.
     */
    private static final String DEFAULT_FALLBACK_AWS_REGION = Region.US_EAST_1.id();
    private static final AWSAuthFactory AWS_AUTH_FACTORY = new AWSAuthFactory();

    /**
     * Non-null from the moment a multipart upload's parts are planned until that upload is
     * completed or aborted. It is volatile, so a write is visible to cleanup() even when cleanup()
     * runs on another thread.
     */
    private volatile AbortMultipartUploadRequest multipartUploadAbortRequest = null;
    private final S3Client s3Client;
    private final S3AsyncClient s3AsyncClient;
    private final String bucket;
    private final Semaphore concurrentUploadLimiter;

    public S3BackendClient(S3BackendSettings settings) {
        final var regionOrFallbackOrNull = getRegionOrFallbackOrNull(settings);
        // Both SDK clients below share this credentials provider, and any optional setting that is
        // absent is passed as null.
        final var credentialsProvider = AWS_AUTH_FACTORY.create(
                false,
                regionOrFallbackOrNull,
                settings.awsAccessKeyId().orElse(null),
                settings.awsSecretAccessKey().orElse(null),
                settings.awsAssumeRoleArn().orElse(null));

        // S3AsyncClient
        var asyncClientBuilder = S3Clients.asyncClientBuilder(settings.endpointUri().orElse(null))
                .credentialsProvider(credentialsProvider);

        // With a null region, no region is set on the builder and the SDK's own region resolution
        // applies.
        if (regionOrFallbackOrNull != null) {
            asyncClientBuilder.region(Region.of(regionOrFallbackOrNull));
        }

        this.s3AsyncClient = asyncClientBuilder.build();

        // S3Client
        var clientBuilder = S3Clients.clientBuilder(settings.endpointUri().orElse(null))
                .credentialsProvider(credentialsProvider);

        if (regionOrFallbackOrNull != null) {
            clientBuilder.region(Region.of(regionOrFallbackOrNull));
        }

        this.s3Client = clientBuilder.build();
        this.bucket = settings.bucket();

        this.concurrentUploadLimiter = new Semaphore(MAX_CONCURRENT_UPLOADS);
    }

    /**
     * Returns the configured region. When no region is configured but a custom endpoint URI is,
     * a default region is used instead; otherwise null.
     */
    private static String getRegionOrFallbackOrNull(S3BackendSettings settings) {
        // With a region configured, that region is used regardless of the endpoint. With only an
        // endpoint, the result is us-east-1. With neither, the result is null.
        return settings.awsRegion().orElseGet(() -> settings.endpointUri().isPresent() ? DEFAULT_FALLBACK_AWS_REGION : null);
    }

    /**
     * Any exception from headBucket yields false, whether the bucket is missing or access is
     * denied, and the cause is only logged at debug level.
     */
    public boolean checkBucket() {
        try {
            s3Client.headBucket(HeadBucketRequest.builder().bucket(bucket).build());
        } catch (Exception e) {
            LOG.debug("Cannot access bucket <{}>", bucket, e);
            return false;
        }

        return true;
    }

    /**
     * Returns early when the bucket is already reachable. Both already-exists errors are only
     * logged, so a bucket that was created in the meantime does not fail the call.
     */
    public void createBucket() {
        if (checkBucket()) {
            return;
        }
        try {
            s3Client.createBucket(CreateBucketRequest.builder().bucket(bucket).build());
        } catch (BucketAlreadyExistsException | BucketAlreadyOwnedByYouException e) {
            LOG.debug("Bucket <{}> already existent", bucket);
        }
    }

    public void uploadFileWithProgress(final File uploadFile, final String fileName, final long documentCount, final ArchivingProgressMonitor monitor) throws IOException, ExecutionException, InterruptedException {
        // Progress-reporting variant that attaches no object metadata.
        uploadFile(uploadFile, fileName, null, monitor, documentCount);
    }

    public void uploadFile(final File uploadFile, final String fileName) throws IOException, ExecutionException, InterruptedException, SdkException {
        // Passes no monitor and a document count of 0, so this upload reports no progress.
        uploadFile(uploadFile, fileName, null, null, 0);
    }

    public void uploadFile(final File uploadFile, final String fileName, @Nullable Map<String, String> metadata, @Nullable ArchivingProgressMonitor monitor, long documentCount) throws IOException, ExecutionException, InterruptedException {
        final var fileSize = uploadFile.length();
        LOG.debug("Uploading file <{}> of size {} containing {} documents", fileName, fileSize, documentCount);
        // Only files strictly larger than one chunk go multipart. A file of exactly 10,485,760
        // bytes is sent with one put, and one byte more makes it two parts. The small-file path
        // credits all documents at once, after the put returns.
        if (fileSize > UPLOAD_CHUNK_SIZE) {
            uploadBigFile(uploadFile, fileName, metadata, monitor, documentCount);
        } else {
            uploadSmallFile(uploadFile, fileName, metadata);
            if (monitor != null) {
                monitor.addUploadedDocuments(documentCount);
            }
        }
    }

    private void uploadSmallFile(final File uploadFile, final String fileName, @Nullable Map<String, String> metadata) throws SdkException {
        final var putRequest = PutObjectRequest.builder().bucket(bucket).key(fileName).metadata(metadata);
        s3Client.putObject(putRequest.build(), uploadFile.toPath());
    }

    private void uploadBigFile(final File uploadFile, final String fileName, @Nullable Map<String, String> metadata, @Nullable ArchivingProgressMonitor monitor, long documentCount) throws IOException, ExecutionException, InterruptedException {
        final var fileSize = uploadFile.length();
        CreateMultipartUploadRequest request = CreateMultipartUploadRequest
                .builder()
                .bucket(bucket)
                .metadata(metadata)
                .key(fileName)
                .build();

        // get() blocks until S3 returns the upload id, which every part and the final completion
        // request must carry.
        final var multipartUpload =
                s3AsyncClient
                        .createMultipartUpload(request)
                        .get();
        final var multipartUploadId = multipartUpload.uploadId();

        final var chunkList = new ArrayList<UploadChunk>();
        int partNumber = 1;

        // Example: a 25 MiB file yields offsets 0, 10 MiB and 20 MiB with lengths 10, 10 and 5
        // MiB, as parts 1, 2 and 3. Because a length never exceeds UPLOAD_CHUNK_SIZE, toIntExact
        // cannot overflow.
        for (long offset = 0; offset < fileSize; offset += UPLOAD_CHUNK_SIZE) {
            // the last chunk only holds what is left of the file
            final long chunkLength = offset + UPLOAD_CHUNK_SIZE > fileSize ? fileSize - offset : UPLOAD_CHUNK_SIZE;

            chunkList.add(new UploadChunk(uploadFile, fileName, multipartUploadId, partNumber++, offset, Math.toIntExact(chunkLength)));
        }

        // Recorded after the parts are planned and before any part is sent, so cleanup() can abort
        // the upload from the first part onward.
        multipartUploadAbortRequest = AbortMultipartUploadRequest.builder().bucket(bucket).uploadId(multipartUploadId).key(fileName).build();

        // populate rough estimate of document count per chunk
        final var docsPerChunk = documentCount / chunkList.size();
        final var remainder = documentCount % chunkList.size(); // correct for integer division rounding
        // set document count per chunk, will add remainder later
        chunkList.forEach(c -> c.setChunkDocumentCount(docsPerChunk));
        // add remainder to first chunk so the chunk counts sum up to the exact number of documents
        chunkList.stream().findFirst().ifPresent(c -> c.setChunkDocumentCount(docsPerChunk + remainder));

        final var completedParts = new ArrayList<CompletedPart>();
        final var uploadFutures = new ArrayList<CompletableFuture<CompletedPart>>();

        // Parts start in file order. runUpload blocks on the semaphore, so once five parts are in
        // flight this loop advances only as earlier parts finish. Cancellation is checked before
        // each part starts.
        for (final var chunk : chunkList) {
            // poor man's cancel
            if (monitor != null && monitor.isCancelled()) {
                // On cancellation, the multipart upload is aborted and the method returns without
                // completing the object. Parts already started are not awaited.
                cleanup();
                return;
            }

            final var future =
                    runUpload(chunk, monitor);

            uploadFutures.add(future);
        }

        // Waits for the parts in order, so completedParts stays sorted by part number for the
        // completion request. If a part fails, get() throws ExecutionException and the abort
        // request stays set for cleanup().
        for (final var future : uploadFutures) {
            completedParts.add(future.get());
        }

        final var completedMultipartUpload =
                CompletedMultipartUpload.builder().parts(completedParts).build();

        final var completeMultipartUploadRequest =
                CompleteMultipartUploadRequest.builder()
                        .bucket(bucket)
                        .key(fileName)
                        .multipartUpload(completedMultipartUpload)
                        .uploadId(multipartUpload.uploadId())
                        .build();

        // Completion joins the parts into one object under fileName, after which there is nothing
        // left to abort.
        s3AsyncClient.completeMultipartUpload(completeMultipartUploadRequest).get();

        multipartUploadAbortRequest = null;
    }

    @SuppressForbidden("Deliberate use of ReadableByteChannel#read")
    private CompletableFuture<CompletedPart> runUpload(final UploadChunk chunk, final ArchivingProgressMonitor monitor) throws IOException, InterruptedException {

        // released once the upload future completes
        concurrentUploadLimiter.acquire(); //NOSONAR

        LOG.debug("Starting upload for chunk #{}", chunk.partNumber);

        final ByteBuffer chunkData;
        // read only this chunk's range: skip to the offset, then read the chunk length
        try (final var stream = new FileInputStream(chunk.file)) {

            // skip may move fewer bytes than requested, and a short skip is raised as an error so
            // that the wrong byte range is never uploaded.
            final long skipped = stream.skip(chunk.offset);
            if (skipped != chunk.offset) {
                throw new IllegalStateException("Unexpected skip result " + skipped + " vs " + chunk.offset);
            }
            chunkData = ByteBuffer.allocate(chunk.length);
            // A single channel read fills the buffer, starting at the position that skip moved to.
            stream.getChannel().read(chunkData);
        } catch (IOException | RuntimeException e) {
            // no upload future will release the permit for this chunk
            concurrentUploadLimiter.release();
            // The exception is rethrown to uploadBigFile, which stops starting further parts. The
            // recorded abort request remains for cleanup().
            throw e;
        }

        // The part request declares the chunk's length as its content length, and the part body is
        // the buffer read above.
        final var uploadFuture = s3AsyncClient.uploadPart(
                chunk.toUploadPartRequest(),
                AsyncRequestBody.fromByteBuffer(chunkData));

        return uploadFuture
                // release the limiter whatever the outcome, otherwise later chunks never start
                .whenComplete((res, ex) -> concurrentUploadLimiter.release())
                .thenApply(
                        uploadPartResponse -> {
                            if (monitor != null) {
                                // Credits only this part's share of the document count. This runs
                                // only when the upload succeeded, because a failed future skips
                                // thenApply.
                                monitor.addUploadedDocuments(chunk.chunkdocumentCount);
                            }
                            return uploadPartResponse;
                        })
                .thenApply(uploadPartResponse -> CompletedPart.builder().partNumber(chunk.partNumber).eTag(uploadPartResponse.eTag()).build());
    }

    public void cleanup() {
        // Does nothing when no multipart upload is pending.
        if (multipartUploadAbortRequest == null) {
            return;
        }
        LOG.info("Aborting incomplete multipart upload for file <{}>", multipartUploadAbortRequest.key());
        try {
            s3AsyncClient.abortMultipartUpload(multipartUploadAbortRequest).get();
            // Cleared only after a successful abort, so a failed abort leaves the request in place
            // and a later call can try again.
            multipartUploadAbortRequest = null;
        } catch (InterruptedException | ExecutionException e) {
            LOG.warn("Aborting multipartupload failed", e);
        }
    }

    public InputStream openRemoteFile(String fileName) {
        // Performs a blocking GET of the whole object. The returned stream reads the response
        // body, so the caller must close it.
        final var request = GetObjectRequest.builder()
                .bucket(bucket)
                .key(fileName)
                .build();
        return s3Client.getObject(request, ResponseTransformer.toInputStream());
    }

    public boolean doesFileExist(String fileName) {
        final var request = HeadObjectRequest.builder()
                .bucket(bucket)
                .key(fileName)
                .build();
        // Only NoSuchKeyException maps to false, and any other exception from headObject reaches
        // the caller.
        try {
            s3Client.headObject(request);
        } catch (NoSuchKeyException e) {
            return false;
        }
        return true;
    }

    public List<S3Object> listObjects() {

        ImmutableList.Builder<S3Object> s3Objects = ImmutableList.builder();

        ListObjectsV2Response listResponse = null;

        // Each request after the first carries the previous response's continuation token, and the
        // loop ends at the first response that is not truncated. The result is an immutable list
        // of every object in the bucket.
        do {

            var request =
                    ListObjectsV2Request.builder().bucket(bucket);

            if (listResponse != null) {
                request.continuationToken(listResponse.nextContinuationToken());
            }
            listResponse = s3Client.listObjectsV2(request.build());
            s3Objects.addAll(listResponse.contents());
        } while (listResponse.isTruncated());

        return s3Objects.build();
    }

    public void emptyBucket() {

        var s3Objects = listObjects();

        // An empty bucket leads to no delete request. In either case the bucket itself remains.
        if (s3Objects.isEmpty()) {
            return;
        }

        deleteObjects(s3Objects.stream().map(S3Object::key).collect(Collectors.toSet()));
    }

    public void deleteObjects(Set<String> objectKeys) {
        if (objectKeys.isEmpty()) {
            return;
        }

        // Example: 2500 keys become three delete requests carrying 1000, 1000 and 500 identifiers.
        // An empty set returns above, before any request is made.
        final var objectIdentifiers = objectKeys.stream().map(key -> ObjectIdentifier.builder().key(key).build()).toList();

        // You can have at most 1000 keys in a batch delete request
        Lists.partition(objectIdentifiers, 1000).forEach(
                (List<ObjectIdentifier> chunk) -> {
                    DeleteObjectsRequest delete = DeleteObjectsRequest
                            .builder()
                            .bucket(bucket)
                            .delete(Delete.builder().objects(chunk).build())
                            .build();
                    s3Client.deleteObjects(delete);
                }
        );

    }


    /**
     * One multipart part: a byte range of the file together with the upload id and part number
     * needed to send it. Being an inner class, it reads the enclosing client's bucket when
     * building its request.
     */
    class UploadChunk {

        private final File file;
        private final String fileName;
        private final String multipartUploadId;
        private final int partNumber;
        private final long offset;
        private final int length;
        /**
         * Documents credited to the monitor when this part uploads successfully. uploadBigFile
         * sets this before the part starts.
         */
        private long chunkdocumentCount = 0;

        UploadChunk(File file, String fileName, String multipartUploadId, int partNumber, long offset, int length) {
            this.file = file;
            this.fileName = fileName;
            this.multipartUploadId = multipartUploadId;
            this.partNumber = partNumber;
            this.offset = offset;
            this.length = length;
        }

        public void setChunkDocumentCount(long count) {
            this.chunkdocumentCount = count;
        }

        /**
         * Example: part 2 of a 25 MiB file yields a request with partNumber 2 and contentLength
         * 10,485,760.
         */
        public UploadPartRequest toUploadPartRequest() {
            return UploadPartRequest.builder()
                    .bucket(S3BackendClient.this.bucket)
                    .key(fileName)
                    .partNumber(partNumber)
                    .contentLength((long) length)
                    .uploadId(multipartUploadId)
                    .build();
        }
    }
}
