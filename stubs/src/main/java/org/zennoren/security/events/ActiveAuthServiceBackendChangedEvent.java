// Stand-in for the host server's event: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.events;

/** The active auth service backend is now the one with this id. */
public record ActiveAuthServiceBackendChangedEvent(String activeBackend) {
}
