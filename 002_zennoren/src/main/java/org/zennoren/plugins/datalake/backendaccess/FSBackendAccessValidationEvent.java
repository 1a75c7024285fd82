/*
 * Names the shared directory whose token file each node copies during file-system backend
 * validation.
 */
package org.zennoren.plugins.datalake.backendaccess;

import java.nio.file.Path;

public record FSBackendAccessValidationEvent(Path path) {
}
