/*
 * Checks Azure archive backend settings before they are saved, on both creation and update. It
 * hands the output path and spool directory checks to the shared utility and forbids changing the
 * container on update. It also connects to Azure to confirm the container exists, unless an update
 * keeps the old key. Errors are collected in one ValidationResult instead of being thrown.
 */
package org.zennoren.plugins.archive.backends.azure;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Set;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.archive.validation.BackendSettingsValidatorUtil;
import org.graylog2.plugin.rest.ValidationResult;

public class AzureBackendSettingsValidator implements BackendSettingsValidator {
    private final BackendSettingsValidatorUtil backendSettingsValidatorUtil;
    private final AzureContainerClientFactory azureContainerClientFactory;

    @Inject
    public AzureBackendSettingsValidator(final BackendSettingsValidatorUtil backendSettingsValidatorUtil,
                                         final AzureContainerClientFactory azureContainerClientFactory) {
        this.backendSettingsValidatorUtil = backendSettingsValidatorUtil;
        this.azureContainerClientFactory = azureContainerClientFactory;
    }

    @Override
    public Set<String> supportedTypes() {
        // Only settings whose type is "abs-1" are routed here.
        return Set.of(AzureBackendSettingsDTOV1.TYPE_NAME);
    }

    @Override
    public ValidationResult validate(ArchiveBackendSettingsDTO newSettings, @Nullable ArchiveBackendSettingsDTO oldSettings) {
        final ValidationResult result = new ValidationResult();

        if (newSettings instanceof AzureBackendSettingsDTOV1 settingsv1) {
            backendSettingsValidatorUtil.validateOutputPath(result, newSettings, oldSettings, false);

            // A null oldSettings casts to null without error, and the container comparison below
            // runs only on update.
            final AzureBackendSettingsDTOV1 oldSettingsv1 = (AzureBackendSettingsDTOV1) oldSettings;
            if (oldSettings != null) {
                if (!settingsv1.container().equals(oldSettingsv1.container())) {
                    result.addError(AzureBackendSettingsDTOV1.FIELD_CONTAINER, "Setting cannot be modified!");
                }
            }

            backendSettingsValidatorUtil.validateSpoolDirectory(result, settingsv1);


            // With a kept key the new settings hold only the marker and no usable key, so no
            // client can be built to test the container; on update the container cannot change in
            // any case.
            final boolean isUpdateWithUnchangedKey =
                    oldSettings != null && settingsv1.accountKey().isKeepValue();
            if (!isUpdateWithUnchangedKey) {
                // Builds a client from the new settings and asks Azure whether the container
                // exists.
                final AzureContainerClient client = azureContainerClientFactory.create(settingsv1);
                if (!client.bucketExists()) {
                    result.addError(AzureBackendSettingsDTOV1.FIELD_CONTAINER, "Container <%s> does not exist!".formatted(settingsv1.container()));
                }
            }
            return result;
        }

        // Any other settings type gets a single error under "type" and no further checks.
        return result.addError("type", "Unsupported type passed: " + newSettings.getClass());
    }
}
