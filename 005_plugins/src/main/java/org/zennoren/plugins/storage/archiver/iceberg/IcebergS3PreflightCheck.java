/*
 * Confirms at startup that the configured S3 bucket is reachable by sending it a HEAD request. A
 * missing bucket and any other failure, such as a network or permission error, become separate
 * PreflightCheckException messages.
 */
package org.zennoren.plugins.storage.archiver.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.graylog2.shared.utilities.StringUtils;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;

@Singleton
public class IcebergS3PreflightCheck implements PreflightCheck {
    private final String bucketName;
    private final S3Client s3Client;
    @Inject
    public IcebergS3PreflightCheck(ArchiverIcebergConfiguration config, S3Client s3Client) {
        this.bucketName = config.s3Bucket();
        this.s3Client = s3Client;
    }

    @Override
    public void runCheck() throws PreflightCheckException {
        try {
            // Succeeds without a return value when the bucket exists and is accessible; only an
            // exception signals a problem.
            s3Client.headBucket(HeadBucketRequest.builder().bucket(bucketName).build());
        } catch (NoSuchBucketException e) {
            throw new PreflightCheckException(StringUtils.f("S3 bucket <%s> does not exist.", bucketName));
        } catch (Exception e) {
            throw new PreflightCheckException(StringUtils.f("Unable to check S3 for existence of bucket <%s>: %s.", bucketName, e.getLocalizedMessage()));
        }
    }
}
