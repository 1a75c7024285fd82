// Stand-in for the host server's event: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.events;

public record AuthServiceBackendDeletedEvent(String authServiceId) {
}
