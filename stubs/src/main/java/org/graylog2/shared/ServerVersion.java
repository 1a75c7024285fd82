// Stand-in for the host server's version: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared;

import org.graylog2.plugin.Version;

public class ServerVersion {
    public static final Version VERSION = Version.CURRENT_CLASSPATH;

    private ServerVersion() {
    }
}
