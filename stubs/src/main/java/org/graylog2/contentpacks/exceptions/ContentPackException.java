// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.exceptions;

/** A content pack could not be exported or installed. */
public class ContentPackException extends RuntimeException {
    public ContentPackException(String message) {
        super(message);
    }
}
