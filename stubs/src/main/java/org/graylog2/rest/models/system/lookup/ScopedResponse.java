// Stand-in for the host server's REST models: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.system.lookup;

/** A response for an entity that belongs to a scope (which decides whether it may be changed). */
public interface ScopedResponse {
    String scope();
}
