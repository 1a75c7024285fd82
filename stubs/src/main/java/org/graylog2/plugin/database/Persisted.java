// Stand-in for the host server's stored entity type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.database;

public interface Persisted {
    String getId();
}
