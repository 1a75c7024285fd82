/*
 * Uses an S3 bucket as the backend, with the cluster assignment stored as JSON at
 * outputPath/clusterid.json. Each public operation first calls setupBuilder, which needs a
 * configured region and builds credentials from the optional key id, decrypted secret and role
 * ARN. It then opens a short-lived S3Client in try-with-resources. testAccess probes the bucket
 * with a HEAD request and turns failures into readable messages through handleS3Exception.
 * readClusterAssignment sends a HEAD on the key before fetching the object.
 */
package org.zennoren.plugins.datalake.backendaccess;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

import org.zennoren.integrations.aws.AWSAuthFactory;
import org.zennoren.plugins.common.S3Clients;
import org.zennoren.plugins.datalake.backend.S3BackendSettingsDTO;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class S3AccessValidator implements BackendAccessValidator {

    private static final Logger LOG = LoggerFactory.getLogger(S3AccessValidator.class);
    private final S3BackendSettingsDTO accessDetails;
    /**
     * Turns the stored encrypted secret key into plain text; it is applied only when a secret is
     * configured.
     */
    private final Function<EncryptedValue, String> decryptFunction;
    private final ObjectMapper objectMapper;
    private static final AWSAuthFactory AWS_AUTH_FACTORY = new AWSAuthFactory();
    public static final String CLUSTER_ID_KEY = "clusterid.json";

    public S3AccessValidator(S3BackendSettingsDTO s3AccessDetails,
                             Function<EncryptedValue, String> decryptFunction,
                             ObjectMapper objectMapper) {
        this.accessDetails = s3AccessDetails;
        this.decryptFunction = decryptFunction;
        this.objectMapper = objectMapper;
    }

    private S3ClientBuilder setupBuilder()
            throws BackendAccessException {
        // A missing region fails here, before any client is built or any request is sent.
        final var region = accessDetails.awsRegion().orElseThrow(() -> new BackendAccessException("No region configured"));
        final AwsCredentialsProvider credentialsProvider = AWS_AUTH_FACTORY.create(false,
                region,
                accessDetails.awsAccessKeyId().orElse(null),
                accessDetails.awsSecretAccessKey().map(decryptFunction).orElse(null),
                accessDetails.awsAssumeRoleArn().orElse(null));

        // Absent optional settings are passed on as null.
        return S3Clients.clientBuilder(accessDetails.endpointUri().orElse(null))
                .credentialsProvider(credentialsProvider)
                .region(Region.of(region));
    }

    @Override
    public void testAccess() throws BackendAccessException {

        final var builder = setupBuilder();
        try (final var s3Client = builder.build()) {
            final var bucketRequest = HeadBucketRequest.builder().bucket(accessDetails.bucket()).build();
            // A HEAD on the bucket checks that the bucket is reachable without reading any
            // objects.
            s3Client.headBucket(bucketRequest);
        } catch (SdkClientException | S3Exception e) {
            handleS3Exception(e);
        }
    }

    /**
     * Always throws; testAccess relies on this to turn every caught SDK error into a
     * BackendAccessException.
     */
    private void handleS3Exception(SdkException e) throws BackendAccessException {
        // Checked before the status switch because NoSuchBucketException is itself an S3Exception
        // and would otherwise fall through to the generic status message.
        if (e instanceof NoSuchBucketException) {
            throw new BackendAccessException("Could not find bucket: " + accessDetails.bucket());
        }
        if (e instanceof S3Exception s3Exception) {
            // Known statuses get specific hints, while any other status, for example 500, gives
            // "S3 client error: 500"; client-side failures such as connection errors reach the
            // last line.
            switch (s3Exception.statusCode()) {
                case 301: {
                    throw new BackendAccessException("Default endpoint override necessary for the configured S3.");
                }
                case 400: {
                    throw new BackendAccessException("Unable to connect to S3, verify region settings.");
                }
                case 403: {
                    throw new BackendAccessException("S3 access denied, check credentials.");
                }
            }
            throw new BackendAccessException("S3 client error: " + s3Exception.statusCode());
        }
        throw new BackendAccessException("Unable to connect to S3: " + e.getMessage());
    }

    /**
     * A HEAD on the key returns true when the object exists and false on NoSuchKeyException; other
     * S3 errors propagate to the caller.
     */
    private boolean isBackendClaimed(S3Client client) {
        try {
            final var headObjectRequest = HeadObjectRequest.builder().bucket(accessDetails.bucket())
                    .key(buildKeyForClusterId())
                    .build();
            client.headObject(headObjectRequest);
            return true;
        } catch (NoSuchKeyException e) {
            return false;
        }
    }

    private String buildKeyForClusterId() {
        return accessDetails.outputPath() + "/" + CLUSTER_ID_KEY;
    }

    @Override
    public Optional<ClusterId> readClusterAssignment() throws BackendAccessException {
        final var builder = setupBuilder();
        final var key = buildKeyForClusterId();
        try (final var s3Client = builder.build()) {

            // Without this check, a missing key would come out of getObject as an exception rather
            // than as an empty result.
            if (!isBackendClaimed(s3Client)) {
                return Optional.empty();
            }

            final var req = GetObjectRequest.builder()
                    .bucket(accessDetails.bucket())
                    .key(key)
                    .build();

            // The response stream is closed after parsing; parse failures and client errors become
            // BackendAccessException, while S3 service errors are not caught here.
            try (ResponseInputStream<GetObjectResponse> clusterIdStream = s3Client.getObject(req, ResponseTransformer.toInputStream())) {
                return Optional.of(objectMapper.readValue(clusterIdStream, ClusterId.class));
            }

        } catch (IOException | SdkClientException e) {
            throw new BackendAccessException("Unable to read cluster assignment from S3 (" + key + ").", e);
        }
    }

    @Override
    public boolean claimBackendForCluster(ClusterId clusterId) {
        final var key = buildKeyForClusterId();
        // setupBuilder runs inside the try, so a missing region is logged and returns false in the
        // same way as an upload failure; S3 service exceptions are not in the catch list.
        try (final var s3Client = this.setupBuilder().build()) {

            final var req = PutObjectRequest.builder()
                    .bucket(accessDetails.bucket())
                    .key(key)
                    .build();
            s3Client.putObject(req, RequestBody.fromString(objectMapper.writeValueAsString(clusterId)));

            return true;
        } catch (BackendAccessException | SdkClientException | JsonProcessingException e) {
            LOG.error("Unable to upload {} to S3.", key, e);
            return false;
        }
    }

    @Override
    public void removeClusterAssignment(ClusterId clusterId) throws BackendAccessException {
        // Deletes only when ownsClusterAssignment returns true for clusterId; client-side failures
        // are wrapped, and service errors propagate unchecked.
        if (ownsClusterAssignment(clusterId)) {
            final var builder = setupBuilder();
            final var key = buildKeyForClusterId();
            try (final var s3Client = builder.build()) {

                final var req = DeleteObjectRequest.builder()
                        .bucket(accessDetails.bucket())
                        .key(key)
                        .build();

                s3Client.deleteObject(req);
            } catch (SdkClientException e) {
                throw new BackendAccessException("Unable to read cluster assignment from S3 (" + key + ").", e);
            }
        }
    }
}
