/*
 * Creates an AzureContainerClient for the container named in an Azure backend's settings. It
 * decrypts the stored account key, authenticates with account name and key, and gives each client
 * the shared Azure archive configuration.
 */
package org.zennoren.plugins.archive.backends.azure;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;

import jakarta.inject.Inject;

import org.graylog2.security.encryption.EncryptedValueService;

/**
 * Builds the client of the container an Azure backend's settings name. The account key is stored
 * encrypted; without an endpoint the account's public blob endpoint is used.
 */
public class AzureContainerClientFactory {
    private final EncryptedValueService encryptedValueService;
    private final ArchiveAzureConfiguration azureConfiguration;

    @Inject
    public AzureContainerClientFactory(EncryptedValueService encryptedValueService, ArchiveAzureConfiguration azureConfiguration) {
        this.encryptedValueService = encryptedValueService;
        this.azureConfiguration = azureConfiguration;
    }

    public AzureContainerClient create(AzureBackendSettingsDTOV1 settings) {
        final String endpoint = settings.endpointUri()
                .map(Object::toString)
                .orElse("https://" + settings.accountName() + ".blob.core.windows.net");
        // The key is decrypted on every call, and each call builds a new service client. Clients
        // are not cached here.
        final BlobContainerClient containerClient = new BlobServiceClientBuilder()
                .endpoint(endpoint)
                .credential(new StorageSharedKeyCredential(settings.accountName(), encryptedValueService.decrypt(settings.accountKey())))
                .buildClient()
                .getBlobContainerClient(settings.container());
        return new AzureContainerClient(containerClient, azureConfiguration);
    }
}
