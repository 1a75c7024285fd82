package org.zennoren.plugins.securityapp.asset.scheduling;

import java.util.function.Consumer;

import org.graylog2.plugin.rest.ValidationResult;

/**
 * Something that syncs on a schedule of its own (an asset import, a vulnerability scanner).
 */
public interface AssetSyncEntity {
    String id();

    String title();

    ScheduledImportConfig scheduledConfig();

    default boolean scheduleEnabled() {
        return scheduledConfig().enabled();
    }

    /**
     * A title and a usable config are needed (a missing config gets the given error), and an
     * enabled schedule runs at most hourly.
     */
    default ValidationResult validate(Consumer<ValidationResult> validateConfig, String noConfigError) {
        final ValidationResult result = new ValidationResult();
        if (title() == null || title().isBlank()) {
            result.addError("title", "A title must be provided.");
        }
        if (validateConfig == null) {
            result.addError("config", noConfigError);
        } else {
            validateConfig.accept(result);
        }
        scheduledConfig().validate().getErrors().forEach((field, errors) -> errors.forEach(error -> result.addError(field, error)));
        return result;
    }
}
