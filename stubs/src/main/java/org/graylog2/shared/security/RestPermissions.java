// Stand-in for the host server's REST permissions: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.security;

/** Permission names of the host's own REST resources that the plug-ins check. */
public final class RestPermissions {
    public static final String STREAMS_READ = "streams:read";
    public static final String STREAMS_EDIT = "streams:edit";

    private RestPermissions() {
    }
}
