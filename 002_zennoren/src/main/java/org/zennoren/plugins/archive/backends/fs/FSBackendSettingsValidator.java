/*
 * Validates file-system archive settings for the fs-1 type. validate first converts the new
 * settings with the injected converter, then runs the shared output-path check with true as its
 * final flag and returns the collected result. No spool directory or bucket checks apply here.
 */
package org.zennoren.plugins.archive.backends.fs;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.validation.BackendSettingsValidator;
import org.zennoren.plugins.archive.validation.BackendSettingsValidatorUtil;
import org.graylog2.plugin.rest.ValidationResult;

public class FSBackendSettingsValidator implements BackendSettingsValidator {

    private final FSBackendSettings.Converter converter;
    private final BackendSettingsValidatorUtil backendSettingsValidatorUtil;

    @Inject
    public FSBackendSettingsValidator(FSBackendSettings.Converter converter, BackendSettingsValidatorUtil backendSettingsValidatorUtil) {
        this.converter = converter;
        this.backendSettingsValidatorUtil = backendSettingsValidatorUtil;
    }

    @Override
    public Set<String> supportedTypes() {
        return Collections.singleton(FSBackendSettingsDTOV1.TYPE_NAME);
    }

    @Override
    public ValidationResult validate(ArchiveBackendSettingsDTO newSettings, @Nullable ArchiveBackendSettingsDTO oldSettings) {
        // The converted value is discarded; if conversion throws, the exception leaves validate
        // before any ValidationResult is created.
        this.converter.fromDto(newSettings);
        ValidationResult validationResult = new ValidationResult();

        backendSettingsValidatorUtil.validateOutputPath(validationResult, newSettings, oldSettings, true);

        return validationResult;
    }
}
