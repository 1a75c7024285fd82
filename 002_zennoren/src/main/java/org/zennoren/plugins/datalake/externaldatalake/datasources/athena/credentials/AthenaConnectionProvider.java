/*
 * Builds an Athena client for a stored connection looked up by id, decrypting the secret on every
 * call. It wraps the client in an AthenaConnection together with the connection's S3 output
 * location and stream. Each call opens a new client, which the caller owns and must close through
 * the returned AthenaConnection.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena.credentials;

import jakarta.inject.Inject;

import java.net.URI;

import org.graylog2.database.NotFoundException;
import org.graylog2.security.encryption.EncryptedValueService;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.athena.AthenaClient;
import software.amazon.awssdk.services.athena.AthenaClientBuilder;

/**
 * Opens an Athena client for a stored connection: its region, its access key (the secret key
 * decrypted here) and, when one is set, its own endpoint.
 */
public class AthenaConnectionProvider {
    private final AthenaCredentialsRepository credentialsRepository;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public AthenaConnectionProvider(AthenaCredentialsRepository credentialsRepository,
                                    EncryptedValueService encryptedValueService) {
        this.credentialsRepository = credentialsRepository;
        this.encryptedValueService = encryptedValueService;
    }

    public AthenaConnection getForDataLake(String dataLakeId) throws NotFoundException {
        // The repository returns empty for a null id or one that is not a valid ObjectId, so such
        // ids also end here as NotFoundException.
        final AthenaCredentials credentials = credentialsRepository.findById(dataLakeId)
                .orElseThrow(() -> new NotFoundException("Could not find Athena connection <" + dataLakeId + ">"));
        final AthenaClientBuilder builder = AthenaClient.builder()
                .region(Region.of(credentials.region()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        credentials.accessKeyId(),
                        encryptedValueService.decrypt(credentials.secretAccessKey()))));
        // A null or blank endpoint leaves the SDK's default endpoint for the region.
        if (credentials.endpoint() != null && !credentials.endpoint().isBlank()) {
            builder.endpointOverride(URI.create(credentials.endpoint()));
        }
        return new AthenaConnection(builder.build(), credentials.s3OutputLocation(), credentials.streamId());
    }
}
