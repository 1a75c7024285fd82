// Stand-in for the host server's event: the server that loads the plug-ins is not part of this project.
package org.graylog2.users.events;

public record UserDeletedEvent(String userId, String userName) {
}
