/*
 * Builds an AWS SDK S3 client from the Iceberg properties in the data-lake settings, reusing
 * Iceberg's own parsers for HTTP client, S3 FileIO and AWS client options. Each mutation on the
 * builder configures one concern: region, HTTP client, checksum options, endpoints, service
 * options, credentials, signer, access grants, user agent and retries. The last mutation adds the
 * injected metrics publisher, so every client built here reports request metrics to it. A new
 * client is built on each call.
 */
package org.zennoren.plugins.datalake.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.apache.iceberg.aws.AwsClientProperties;
import org.apache.iceberg.aws.HttpClientProperties;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.zennoren.plugins.common.S3Clients;
import org.zennoren.plugins.datalake.metrics.IcebergS3MetricsPublisher;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

@Singleton
public class IcebergS3ClientFactory {

    private final IcebergS3MetricsPublisher icebergS3MetricsPublisher;

    @Inject
    public IcebergS3ClientFactory(IcebergS3MetricsPublisher icebergS3MetricsPublisher) {
        this.icebergS3MetricsPublisher = icebergS3MetricsPublisher;
    }

    public S3Client create(DataLakeIcebergSettings settings) {

        // iceberg settings used for s3 configuration
        final Map<String, String> properties = settings.icebergProperties();

        final HttpClientProperties httpClientProperties = new HttpClientProperties(properties);
        final S3FileIOProperties s3FileIOProperties = new S3FileIOProperties(properties);
        final AwsClientProperties awsClientProperties = new AwsClientProperties(properties);

        return S3Client.builder()
                .applyMutation(awsClientProperties::applyClientRegionConfiguration)
                .applyMutation(mutator -> {
                    // The HTTP client is configured with this class's loader as the thread context
                    // loader, so lookups through the context loader resolve against it. The
                    // previous loader is restored in finally, even when configuration throws,
                    // which leaves the calling thread unchanged.
                    final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                        httpClientProperties.applyHttpClientConfigurations(mutator);
                    } finally {
                        Thread.currentThread().setContextClassLoader(originalClassLoader);
                    }
                })
                .applyMutation(S3Clients::applyChecksumCompatibilityOptions)
                .applyMutation(s3FileIOProperties::applyEndpointConfigurations)
                .applyMutation(s3FileIOProperties::applyServiceConfigurations)
                .applyMutation(mutator -> s3FileIOProperties.applyCredentialConfigurations(awsClientProperties, mutator))
                .applyMutation(s3FileIOProperties::applySignerConfiguration)
                .applyMutation(s3FileIOProperties::applyS3AccessGrantsConfigurations)
                .applyMutation(s3FileIOProperties::applyUserAgentConfigurations)
                .applyMutation(s3FileIOProperties::applyRetryConfigurations)
                .applyMutation(builder -> builder.overrideConfiguration(builder.overrideConfiguration().toBuilder()
                        .addMetricPublisher(icebergS3MetricsPublisher)
                        .build()))
                .build();
    }

}
