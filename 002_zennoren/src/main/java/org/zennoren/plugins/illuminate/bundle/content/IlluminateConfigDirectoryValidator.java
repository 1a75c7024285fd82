/*
 * Checks that the configured Illuminate directory is set and is a readable directory, reporting
 * any problem as BundleContentException.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.github.joschi.jadconfig.ValidationException;
import com.github.joschi.jadconfig.validators.DirectoryPathReadableValidator;

import java.nio.file.Path;

class IlluminateConfigDirectoryValidator {

    private static final DirectoryPathReadableValidator DIRECTORY_PATH_READABLE_VALIDATOR = new DirectoryPathReadableValidator();

    static void validateConfigDirectory(Path configPath) throws BundleContentException {
        if (configPath == null) {
            // A null path is rejected before the jadconfig validator runs, with a message that
            // names the option.
            throw new BundleContentException("Configuration option illuminate_config_directory can't be empty!");
        }
        try {
            DIRECTORY_PATH_READABLE_VALIDATOR.validate("illuminate_config_directory", configPath);
        } catch (ValidationException e) {
            // Only the validator's message is carried over, and the ValidationException is not
            // attached as a cause.
            throw new BundleContentException(e.getMessage());
        }
    }

}
