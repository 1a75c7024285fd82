package org.zennoren.plugins.archive.validation;

import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.graylog2.plugin.rest.ValidationResult;

/**
 * This interface is used by third party archive backends for validation of their configuration object.
 */
public interface BackendSettingsValidator {
    /**
     * Returns supported backend settings types
     * e.g. org.zennoren.plugins.archive.backends.sample.SampleBackendSettingsDTO.Builder.TYPE
     *
     * @return backend type name
     */
    Set<String> supportedTypes();

    /**
     * Validates the new {@link ArchiveBackendSettingsDTO } for an archive backend. If the old settings
     * are provided, the new/modified setting parameters are validated against the old settings for
     * compatibility first.
     *
     * <p>Example: Archive directory name of old settings Maxx vs. modified settings Max.</p>
     *
     * <p>If an old settings parameter cannot be modified, this is checked here.</p>
     *
     * @param newSettings settings
     * @param oldSettings settings
     * @return validation result
     */
    ValidationResult validate(ArchiveBackendSettingsDTO newSettings, @Nullable ArchiveBackendSettingsDTO oldSettings);

}
