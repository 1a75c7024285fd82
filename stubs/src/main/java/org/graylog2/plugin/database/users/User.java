// Stand-in for the host server's user type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.database.users;

public interface User extends org.graylog2.plugin.database.Persisted {
    String getId();

    String getName();

    /** Null when the user has no e-mail address. */
    default String getEmail() {
        return null;
    }

    default String getFullName() {
        return getName();
    }
}
