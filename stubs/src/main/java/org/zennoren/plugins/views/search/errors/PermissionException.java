// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.errors;

/** The user may not read the search. */
public class PermissionException extends RuntimeException {
    public PermissionException(String message) {
        super(message);
    }
}
