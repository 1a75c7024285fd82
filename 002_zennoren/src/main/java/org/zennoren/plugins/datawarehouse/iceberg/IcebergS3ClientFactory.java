/*
 * Builds an AWS SDK S3 client from the Iceberg property map in the data warehouse settings. It
 * reuses Iceberg's own property holders to configure region, HTTP client, endpoint, service,
 * credentials and signer, then attaches a metrics publisher. All steps mutate one builder in
 * sequence before build() is called once.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.apache.iceberg.aws.AwsClientProperties;
import org.apache.iceberg.aws.HttpClientProperties;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.zennoren.plugins.datawarehouse.metrics.IcebergS3MetricsPublisher;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

@Singleton
public class IcebergS3ClientFactory {

    private final IcebergS3MetricsPublisher icebergS3MetricsPublisher;

    @Inject
    public IcebergS3ClientFactory(IcebergS3MetricsPublisher icebergS3MetricsPublisher) {
        this.icebergS3MetricsPublisher = icebergS3MetricsPublisher;
    }

    public S3Client create(DataWarehouseIcebergSettings settings) {
        final Map<String, String> properties = settings.icebergProperties();
        final HttpClientProperties httpClientProperties = new HttpClientProperties(properties);
        final S3FileIOProperties s3FileIOProperties = new S3FileIOProperties(properties);
        final AwsClientProperties awsClientProperties = new AwsClientProperties(properties);
        // Mutations run in the listed order on the same builder. The last one copies the existing
        // override configuration and adds the publisher, so it keeps any overrides the earlier
        // steps set instead of replacing them.
        return S3Client.builder()
                .applyMutation(awsClientProperties::applyClientRegionConfiguration)
                .applyMutation(builder -> {
                    final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
                    try {
                        // The context class loader is switched to this class's loader only while
                        // the HTTP client settings are applied. Any lookup done through the
                        // context loader in that step then sees this plugin's classes. The finally
                        // block restores the caller's loader even if applying throws.
                        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                        httpClientProperties.applyHttpClientConfigurations(builder);
                    } finally {
                        Thread.currentThread().setContextClassLoader(originalClassLoader);
                    }

                })
                .applyMutation(s3FileIOProperties::applyEndpointConfigurations)
                .applyMutation(s3FileIOProperties::applyServiceConfigurations)
                .applyMutation(builder -> s3FileIOProperties.applyCredentialConfigurations(awsClientProperties, builder))
                .applyMutation(s3FileIOProperties::applySignerConfiguration)
                .applyMutation(builder -> builder.overrideConfiguration(builder.overrideConfiguration().toBuilder()
                        .addMetricPublisher(icebergS3MetricsPublisher)
                        .build()))
                .build();
    }
}
