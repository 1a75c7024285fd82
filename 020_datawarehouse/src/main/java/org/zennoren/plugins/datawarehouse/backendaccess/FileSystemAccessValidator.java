/*
 * Checks that a configured file-system path can serve as a storage backend: it must exist, be a
 * directory, and be readable and writable by this process. The checks run in that order, so the
 * first failing condition is the one reported in the BackendAccessException.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileSystemAccessValidator implements BackendAccessValidator {
    /**
     * Kept as the raw string and only parsed when testAccess runs, so a string that Paths.get
     * rejects fails there with its exception rather than a BackendAccessException.
     */
    final String systemPath;

    public FileSystemAccessValidator(final String path) {
        this.systemPath = path;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        final var path = Paths.get(systemPath);

        if (!Files.exists(path)) {
            throw new BackendAccessException("Path does not exist: " + path);
        }

        if (!Files.isDirectory(path)) {
            throw new BackendAccessException("Path is not a directory: " + path);
        }

        if (!Files.isReadable(path)) {
            throw new BackendAccessException("Path is not readable: " + path);
        }

        if (!Files.isWritable(path)) {
            throw new BackendAccessException("Path is not writable: " + path);
        }
    }
}
