// Stand-in for the host server's audit: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit.jersey;

import java.util.Map;

/** The audit context of an operation that failed on the entity of the given id. */
@FunctionalInterface
public interface FailureContextCreator {
    Map<String, Object> create(String entityIdName, String entityId);
}
