/*
 * Picks a backend access validator from the concrete type of the backend settings. S3 settings get
 * an S3 validator that is handed a decryption function backed by the injected encrypted-value
 * service. File-system settings get a validator bound to the configured output path. Any other
 * settings type is rejected with an IllegalArgumentException.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.FSBackendSettingsDTO;
import org.zennoren.plugins.datawarehouse.S3BackendSettingsDTO;
import org.graylog2.security.encryption.EncryptedValueService;

@Singleton
public class BackendAccessValidatorFactory {
    private final EncryptedValueService encryptedValueService;

    @Inject
    public BackendAccessValidatorFactory(final EncryptedValueService encryptedValueService) {
        this.encryptedValueService = encryptedValueService;
    }

    public BackendAccessValidator create(DataWarehouseBackendSettingsDTO settings) {
        if (settings instanceof S3BackendSettingsDTO s3BackendSettings) {
            // A method reference is passed rather than a decrypted value, so decryption runs only
            // when the validator invokes the function.
            return new S3AccessValidator(s3BackendSettings, encryptedValueService::decrypt);
        } else if (settings instanceof FSBackendSettingsDTO fsBackendSettings) {
            return new FileSystemAccessValidator(fsBackendSettings.outputPath());
        }

        throw new IllegalArgumentException("Invalid backend settings detected");
    }
}
