/*
 * Checks data lake backend settings before they are saved and collects field-keyed errors in a
 * ValidationResult. An output path that differs from the previous settings is reported on its own,
 * without further checks. Otherwise the concrete settings subtype picks the rules: the filesystem
 * backend needs an absolute output path, while the S3, GCS and Azure backends need a relative one
 * plus their own fields. Any other subtype is reported under "type".
 */
package org.zennoren.plugins.datalake.rest;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datalake.backend.AzureBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.DataLakeBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.FSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.GCSBackendSettingsDTO;
import org.zennoren.plugins.datalake.backend.S3BackendSettingsDTO;
import org.graylog2.plugin.rest.ValidationResult;

import software.amazon.awssdk.services.s3.internal.BucketUtils;

public class BackendSettingsValidator {

    public static ValidationResult validate(DataLakeBackendSettingsDTO settingsDto, @Nullable DataLakeBackendSettingsDTO oldSettingsDto) {
        var result = new ValidationResult();

        // The output path is fixed once a backend exists. On update, a changed path returns a
        // single output_path error, and the per-type checks are skipped.
        if (Objects.nonNull(oldSettingsDto) && !oldSettingsDto.outputPath().equals(settingsDto.outputPath())) {
            result.addError("output_path", "Output path can only be set on backend creation");
            return result;
        }

        // For S3, all four checks run and add to the same result, so one response can report
        // several fields at once.
        if (settingsDto instanceof S3BackendSettingsDTO settings) {
            validateOutputPathNotAbsolute(settings.outputPath(), result);
            validateAWSBucketName(result, settings.bucket());
            validateRegionOrEndPoint(result, settings);
            settings.endpointUri().ifPresent(endpointUri -> validateEndPoint(result, endpointUri));
            return result;
        }

        // The filesystem backend is the one case where the output path must be absolute, for
        // example "/var/archive" passes and "archive" fails.
        if (settingsDto instanceof FSBackendSettingsDTO settings) {
            final var path = Paths.get(settings.outputPath());
            if (!path.isAbsolute()) {
                result.addError("output_path", "Path needs to be absolute: " + settingsDto.outputPath());
            }
            return result;
        }

        if (settingsDto instanceof GCSBackendSettingsDTO settings) {
            validateOutputPathNotAbsolute(settings.outputPath(), result);

            if (StringUtils.isBlank(settings.bucket())) {
                result.addError("bucket", "Bucket name is required");
            }

            settings.endpointUri().ifPresent(endpointUri -> validateEndPoint(result, endpointUri));

            return result;
        }

        if (settingsDto instanceof AzureBackendSettingsDTO settings) {
            validateOutputPathNotAbsolute(settings.outputPath(), result);

            if (StringUtils.isBlank(settings.accountName())) {
                result.addError("account_name", "Account name is required");
            }

            // The key is checked with isSet() rather than for blank text, because accountKey() is
            // a wrapper object and not a plain string.
            if (!settings.accountKey().isSet()) {
                result.addError("key", "Account key is required");
            }

            if (StringUtils.isBlank(settings.container())) {
                result.addError("container", "Container name is required");
            }

            return result;
        }

        // Reached only by a subtype none of the branches above handled; addError returns the same
        // result, so it can be returned directly.
        return result.addError("type", "Unsupported type passed: " + settingsDto.getClass());
    }

    private static void validateOutputPathNotAbsolute(String outputPath, ValidationResult result) {
        final var path = Paths.get(outputPath);
        if (path.isAbsolute()) {
            result.addError("output_path", "Path cannot be absolute: " + outputPath);
        }
    }

    private static void validateEndPoint(ValidationResult result, URI endpointUri) {
        if (endpointUri.getHost() == null) {
            result.addError("endpoint_uri", "Invalid URI");
        } else if (endpointUri.getScheme() == null || !endpointUri.getScheme().startsWith("http")) {
            // Must start with http!
            result.addError("endpoint_uri", "Unsupported URI scheme: " + endpointUri.getScheme());
        }
    }

    private static void validateAWSBucketName(ValidationResult result, String bucket) {
        try {
            // The boolean result is ignored. With true as the second argument, an invalid name
            // shows up as an IllegalArgumentException, and its message becomes the bucket error.
            BucketUtils.isValidDnsBucketName(bucket, true);
        } catch (IllegalArgumentException e) {
            result.addError("bucket", e.getMessage());
        }
    }

    private static void validateRegionOrEndPoint(ValidationResult result, S3BackendSettingsDTO settingsDTO) {
        // Region or endpoint is only required when an access key id is given.
        if (settingsDTO.awsAccessKeyId().isEmpty()) {
            return;
        }
        // Either one is enough. When both are absent, an error is added on both fields so that
        // each input can be flagged.
        if (settingsDTO.awsRegion().isEmpty() && settingsDTO.endpointUri().isEmpty()) {
            result.addError("endpoint_uri", "Endpoint URI not provided");
            result.addError("aws_region", "Region not provided");
        }
    }


}
