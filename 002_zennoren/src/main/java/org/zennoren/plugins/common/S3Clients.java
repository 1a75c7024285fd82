/*
 * Hands out S3 sync and async client builders that share checksum settings and an optional custom
 * endpoint. Every variant starts from one of two base builders and adds changes through
 * applyMutation, so overloads layer on the base rather than repeating its setup. The two public
 * static helpers take any S3 base builder and can be applied to builders created elsewhere.
 */
package org.zennoren.plugins.common;

import jakarta.annotation.Nullable;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.checksums.ResponseChecksumValidation;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.services.s3.LegacyMd5Plugin;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.S3BaseClientBuilder;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

/**
 * A collection of S3 client builder methods with sane defaults for Graylog.
 */
public class S3Clients {
    private S3Clients() {
    }

    /**
     * The sync base builder uses the Apache HTTP client and the checksum options.
     */
    public static S3ClientBuilder clientBuilder() {
        return S3Client.builder()
                .httpClientBuilder(ApacheHttpClient.builder())
                .applyMutation(S3Clients::applyChecksumCompatibilityOptions);
    }

    /**
     * A null endpoint gives exactly the base builder, so the SDK's normal endpoint resolution
     * applies.
     */
    public static S3ClientBuilder clientBuilder(@Nullable URI endpointOverride) {
        if (endpointOverride != null) {
            return clientBuilder().applyMutation(b -> applyEndpointOverride(b, endpointOverride));
        }
        return clientBuilder();
    }

    /**
     * The later httpClientBuilder call replaces the default Apache builder set by the base method,
     * so the caller's HTTP settings take effect.
     */
    public static S3ClientBuilder clientBuilder(ApacheHttpClient.Builder httpClientBuilder) {
        return clientBuilder()
                .applyMutation(b -> b.httpClientBuilder(httpClientBuilder));
    }

    public static S3ClientBuilder clientBuilder(@Nullable URI endpointOverride, ApacheHttpClient.Builder httpClientBuilder) {
        return clientBuilder(endpointOverride).applyMutation(b -> b.httpClientBuilder(httpClientBuilder));
    }

    /**
     * The async base builder keeps the SDK's default async HTTP client; only checksum options are
     * added.
     */
    public static S3AsyncClientBuilder asyncClientBuilder() {
        return S3AsyncClient.builder()
                .applyMutation(S3Clients::applyChecksumCompatibilityOptions);
    }

    public static S3AsyncClientBuilder asyncClientBuilder(@Nullable URI endpointOverride) {
        if (endpointOverride != null) {
            return asyncClientBuilder().applyMutation(b -> applyEndpointOverride(b, endpointOverride));
        }
        return asyncClientBuilder();
    }

    /**
     * A setting is left alone when its environment variable or system property is non-blank. For
     * example, with AWS_REQUEST_CHECKSUM_CALCULATION=WHEN_SUPPORTED and nothing set for responses,
     * request calculation stays as the user chose while response validation becomes WHEN_REQUIRED.
     * The MD5 plugin is added in every case.
     */
    public static void applyChecksumCompatibilityOptions(S3BaseClientBuilder<?, ?> builder) {
        // If the settings aren't explicitly configured by the user, we default to setting those
        // to WHEN_REQUIRED.
        if (StringUtils.isAllBlank(System.getenv("AWS_REQUEST_CHECKSUM_CALCULATION"), System.getProperty("aws.requestChecksumCalculation"))) {
            builder.requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED);
        }
        if (StringUtils.isAllBlank(System.getenv("AWS_RESPONSE_CHECKSUM_VALIDATION"), System.getProperty("aws.responseChecksumValidation"))) {
            builder.responseChecksumValidation(ResponseChecksumValidation.WHEN_REQUIRED);
        }
        // Always generate MD5 checksums.
        builder.addPlugin(LegacyMd5Plugin.create());
    }

    /**
     * Path style puts the bucket name in the URL path instead of the host name.
     */
    public static void applyEndpointOverride(S3BaseClientBuilder<?, ?> builder, URI endpointOverride) {
        builder.endpointOverride(endpointOverride)
                // Custom endpoints use path style access.
                .forcePathStyle(true);
    }
}
