package org.zennoren.enterprise.integrations.generics3.external;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Reads the objects of an S3 bucket (under a prefix) that were modified after a time, line by
 * line; objects ending in .gz are unzipped. The endpoint may point at any S3-compatible store.
 */
public class GenericS3Client implements AutoCloseable {
    private final S3Client s3;
    private final String bucket;
    private final String prefix;

    public GenericS3Client(String region, String endpoint, String accessKey, String secretKey, String bucket, String prefix) {
        final S3ClientBuilder builder = S3Client.builder()
                .region(Region.of(region == null || region.isBlank() ? "us-east-1" : region))
                .credentialsProvider(accessKey == null || accessKey.isBlank()
                        ? DefaultCredentialsProvider.create()
                        : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));
        if (endpoint != null && !endpoint.isBlank()) {
            builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }
        this.s3 = builder.build();
        this.bucket = bucket;
        this.prefix = prefix == null ? "" : prefix;
    }

    /** Hands every line of the objects modified after the given time on; gives the newest modification time seen. */
    public Instant readObjectsModifiedAfter(Instant after, Consumer<String> lineHandler) throws IOException {
        Instant newest = after;
        for (S3Object object : s3.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(bucket).prefix(prefix).build()).contents()) {
            if (!object.lastModified().isAfter(after)) {
                continue;
            }
            try (InputStream raw = s3.getObject(GetObjectRequest.builder().bucket(bucket).key(object.key()).build());
                 InputStream in = object.key().endsWith(".gz") ? new GZIPInputStream(raw) : raw;
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        lineHandler.accept(line);
                    }
                }
            }
            if (object.lastModified().isAfter(newest)) {
                newest = object.lastModified();
            }
        }
        return newest;
    }

    /** Lists the bucket once; fails when the bucket cannot be read with these credentials. */
    public void checkAccess() {
        s3.listObjectsV2(ListObjectsV2Request.builder().bucket(bucket).prefix(prefix).maxKeys(1).build());
    }

    @Override
    public void close() {
        s3.close();
    }
}
