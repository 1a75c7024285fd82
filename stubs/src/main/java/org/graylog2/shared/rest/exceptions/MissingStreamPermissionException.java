// Stand-in for the host server's REST exceptions: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.rest.exceptions;

import jakarta.ws.rs.ForbiddenException;

import java.util.Collection;
import java.util.List;

/** The user may not read some of the streams a request needs; answered with 403. */
public class MissingStreamPermissionException extends ForbiddenException {
    private final List<String> streamsWithMissingPermissions;

    public MissingStreamPermissionException(String message, Collection<String> streamsWithMissingPermissions) {
        super(message);
        this.streamsWithMissingPermissions = List.copyOf(streamsWithMissingPermissions);
    }

    public List<String> streamsWithMissingPermissions() {
        return streamsWithMissingPermissions;
    }
}
