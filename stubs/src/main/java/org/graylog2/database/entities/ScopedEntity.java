// Stand-in for the host server's scoped entities: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities;

/** A stored entity that carries the name of its entity scope. */
public interface ScopedEntity {
    String scope();
}
