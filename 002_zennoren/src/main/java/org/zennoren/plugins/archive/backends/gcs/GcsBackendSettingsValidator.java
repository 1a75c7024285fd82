/*
 * Validates GCS backend settings, collecting field errors in one ValidationResult instead of
 * stopping at the first. For gcs-1 settings it runs the shared output-path check, forbids changing
 * the bucket when previous settings exist, checks the spool directory through the shared utility,
 * and finally opens a bucket client to confirm the bucket exists. Any other settings type yields a
 * single type error.
 */
package org.zennoren.plugins.archive.backends.gcs;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.archive.validation.BackendSettingsValidatorUtil;
import org.graylog2.plugin.rest.ValidationResult;

public class GcsBackendSettingsValidator implements BackendSettingsValidator {

    private final BackendSettingsValidatorUtil backendSettingsValidatorUtil;
    private final GcsBucketFactory gcsBucketFactory;

    @Inject
    public GcsBackendSettingsValidator(final BackendSettingsValidatorUtil backendSettingsValidatorUtil, final GcsBucketFactory gcsBucketFactory) {
        this.backendSettingsValidatorUtil = backendSettingsValidatorUtil;
        this.gcsBucketFactory = gcsBucketFactory;
    }

    @Override
    public Set<String> supportedTypes() {
        return Collections.singleton(GcsBackendSettingsDTOV1.TYPE_NAME);
    }

    @Override
    public ValidationResult validate(final ArchiveBackendSettingsDTO newSettings, @Nullable final ArchiveBackendSettingsDTO oldSettings) {
        final ValidationResult validationResult = new ValidationResult();

        if (newSettings instanceof final GcsBackendSettingsDTOV1 settingsv1) {
            // Backend Specific Validations
            backendSettingsValidatorUtil.validateOutputPath(validationResult, newSettings, oldSettings, false);

            //bucket validation
            final GcsBackendSettingsDTOV1 oldSettingsv1 = (GcsBackendSettingsDTOV1) oldSettings;
            // When oldSettings is null no bucket comparison is made; a changed bucket and a
            // missing bucket can both add errors under the bucket field.
            if (oldSettings != null && !settingsv1.bucket().equals(oldSettingsv1.bucket())) {
                validationResult.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "Setting cannot be modified!");
            }

            // Validate Spool Directory
            backendSettingsValidatorUtil.validateSpoolDirectory(validationResult, settingsv1);

            // Validate Bucket Validity
            try (final GcsBucketClient gcsBucket = gcsBucketFactory.create(settingsv1)) {
                // This check contacts the storage service with the new settings and runs last; any
                // exception from creating, querying or closing the client becomes one generic
                // bucket error instead of failing the validation call.
                if (!gcsBucket.bucketExists()) {
                    validationResult.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "Bucket <%s> does not exist!".formatted(settingsv1.bucket()));
                }
            } catch (Exception e) {
                // Presume we have an invalid configuration here
                validationResult.addError(GcsBackendSettingsDTOV1.FIELD_BUCKET, "An error has occurred during the bucket exist check.");
            }
        } else {
            // addError returns the result itself, so an unsupported type returns at once with only
            // the type error.
            return validationResult.addError("type", "Unsupported type passed: " + newSettings.getClass());
        }
        return validationResult;
    }
}
