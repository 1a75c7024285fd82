// Stand-in for the host server's user type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.database.users;

public interface User {
    String getId();

    String getName();
}
