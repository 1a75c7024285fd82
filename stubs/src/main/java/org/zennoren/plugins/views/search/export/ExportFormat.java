// Stand-in for the host server's views and search export: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.export;

import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

/** A format that search results can be exported in; the host offers it while hasError() is empty. */
public interface ExportFormat {
    MediaType mimeType();

    Optional<String> hasError();
}
