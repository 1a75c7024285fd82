/*
 * Checks new or changed S3 archive backend settings and collects every problem into one
 * ValidationResult keyed by field name, instead of stopping at the first one. It registers only
 * for the s3-1 type, and any other DTO yields a single type error. For V1 settings it runs the
 * shared output-path and spool-directory checks and keeps the bucket fixed once settings exist. It
 * then checks the bucket name, the endpoint URI, and that a region or an endpoint accompanies an
 * access key.
 */
package org.zennoren.plugins.archive.backends.s3;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.archive.validation.BackendSettingsValidatorUtil;
import org.graylog2.plugin.rest.ValidationResult;

import software.amazon.awssdk.services.s3.internal.BucketUtils;

public class S3BackendSettingsValidator implements BackendSettingsValidator {
    private final BackendSettingsValidatorUtil backendSettingsValidatorUtil;

    @Inject
    public S3BackendSettingsValidator(BackendSettingsValidatorUtil backendSettingsValidatorUtil) {
        this.backendSettingsValidatorUtil = backendSettingsValidatorUtil;
    }

    @Override
    public Set<String> supportedTypes() {
        return Collections.singleton(S3BackendSettingsDTOV1.TYPE_NAME);
    }

    @Override
    public ValidationResult validate(final ArchiveBackendSettingsDTO newSettings, @Nullable final ArchiveBackendSettingsDTO oldSettings) {
        final var result = new ValidationResult();
        if (newSettings instanceof S3BackendSettingsDTOV1 settingsv1) {
            backendSettingsValidatorUtil.validateOutputPath(result, newSettings, oldSettings, false);

            final var oldSettingsv1 = (S3BackendSettingsDTOV1) oldSettings;
            // The bucket comparison only happens on update; when there are no old settings, any
            // bucket passes this step.
            if (oldSettings != null && !settingsv1.bucket().equals(oldSettingsv1.bucket())) {
                result.addError(S3BackendSettingsDTOV1.FIELD_BUCKET, "Setting cannot be modified!");
            }

            backendSettingsValidatorUtil.validateSpoolDirectory(result, settingsv1);
            validateBucketName(result, settingsv1);
            validateEndPoint(result, settingsv1);
            validateRegionOrEndPoint(result, settingsv1);
            return result;
        }
        return result.addError("type", "Unsupported type passed: " + newSettings.getClass());
    }

    private void validateEndPoint(final ValidationResult result, final S3BackendSettingsDTOV1 settingsv1) {
        settingsv1.endpointUri().ifPresent(uri -> {
            // A URI with a scheme but no host, such as file:/data, is reported as invalid. The
            // scheme is not null here because the DTO builder clears endpoints that lack one.
            if (uri.getHost() == null) {
                result.addError("endpoint_uri", "Invalid URI");
                return;
            }
            if (!uri.getScheme().startsWith("http")) {
                result.addError("endpoint_uri", "Unsupported URI scheme: " + uri.getScheme());
            }
        });
    }

    private void validateBucketName(final ValidationResult result, final S3BackendSettingsDTOV1 settingsDTOV1) {
        try {
            // With the second argument true, the SDK check throws IllegalArgumentException
            // describing the rule the name breaks, and that message is stored as the bucket error.
            BucketUtils.isValidDnsBucketName(settingsDTOV1.bucket(), true);
        } catch (IllegalArgumentException e) {
            result.addError(S3BackendSettingsDTOV1.FIELD_BUCKET, e.getMessage());
        }
    }

    private void validateRegionOrEndPoint(final ValidationResult result, final S3BackendSettingsDTOV1 settingsDTOV1) {
        // Without an access key id nothing is checked, so region and endpoint may both be absent.
        // Empty strings were already turned into absent values by the DTO builder.
        if (settingsDTOV1.awsAccessKeyId().isEmpty()) {
            return;
        }
        // The same error is recorded under both fields so that either input can display it.
        if (settingsDTOV1.awsRegion().isEmpty() && settingsDTOV1.endpointUri().isEmpty()) {
            result.addError("endpoint_uri", "Neither Region, nor Endpoint URI provided");
            result.addError(S3BackendSettingsDTOV1.FIELD_AWS_REGION, "Neither Region, nor Endpoint URI provided");
        }
    }

}
