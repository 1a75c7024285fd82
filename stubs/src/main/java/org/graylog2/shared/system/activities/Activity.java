// Stand-in for the host server's system activity entry: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.system.activities;

/** A line of the system's activity log and the class that wrote it. */
public record Activity(String message, Class<?> caller) {
}
