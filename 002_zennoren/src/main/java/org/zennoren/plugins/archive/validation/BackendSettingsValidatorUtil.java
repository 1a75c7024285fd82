/*
 * Checks archive backend path settings and records each problem on the shared ValidationResult
 * instead of throwing, so callers can collect every error in one pass. Both public checks go
 * through validatePath, which checks the path's template variables with an OutputTemplate first
 * and only then formats the path and tests whether it is absolute.
 */
package org.zennoren.plugins.archive.validation;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.zennoren.plugins.archive.backends.ArchiveBackendSettingsDTO;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fields.SpoolDirectoryField;
import org.graylog2.plugin.rest.ValidationResult;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BackendSettingsValidatorUtil {
    private final OutputTemplate.Factory templateFactory;

    @Inject
    public BackendSettingsValidatorUtil(OutputTemplate.Factory factory) {
        this.templateFactory = factory;
    }

    public void validateOutputPath(final ValidationResult res, final ArchiveBackendSettingsDTO settings,
                                   @Nullable final ArchiveBackendSettingsDTO oldSettings, boolean validateAbsolutePath) {

        // A changed output path is reported, but validation goes on, so one call can add both this
        // error and a path error to res.
        if(oldSettings != null &&
                !settings.outputPath().equals(oldSettings.outputPath()) ) {
            res.addError("output_path", "Setting cannot be modified!");
        }
        validatePath(res, "output_path", settings.outputPath(), validateAbsolutePath);
    }

    public void validateSpoolDirectory(final ValidationResult res, final SpoolDirectoryField settings) {
        validatePath(res, "spool_directory", settings.spoolDirectory(), true);
    }

    private void validatePath(final ValidationResult res, String parameterName, final String path, boolean validateAbsolutePath) {
        // The template is built with fixed sample values ("test" and the current UTC time) only so
        // the path can be formatted. The formatted result is used for nothing but the absolute
        // check.
        OutputTemplate outputTemplate = templateFactory.create("test", DateTime.now(DateTimeZone.UTC));

        if(!outputTemplate.isValid(path)) {
            final Set<String> invalidVariables = outputTemplate.getInvalidVariables(path);
            res.addError(parameterName, "Invalid path variables: " + String.join(", ", invalidVariables));
            // Returning here means a path with bad variables gets only this one error and is never
            // formatted.
            return;
        }

        // validate output path
        final Path outputDirectory = Paths.get(outputTemplate.format(path));

        if(validateAbsolutePath && !outputDirectory.isAbsolute()) {
            res.addError(parameterName, "Path is not absolute: " + path);
        } else if(!validateAbsolutePath && outputDirectory.isAbsolute()) {
            res.addError(parameterName, "Path cannot be absolute: " + path);
        }
    }

}
