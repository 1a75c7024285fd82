// Stand-in for the host server's user start page: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.users.requests;

/** The page a user sees first; plug-ins add kinds as Jackson subtypes named by type(). */
public interface Startpage {
    String type();
}
