// Stand-in for the host server's audit: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit.jersey;

import java.util.Map;

/** Names the id of the entity the operation failed on, as a path parameter would. */
public class DefaultFailureContextCreator implements FailureContextCreator {
    @Override
    public Map<String, Object> create(String entityIdName, String entityId) {
        return Map.of("path_params", Map.of(entityIdName, java.util.List.of(entityId)));
    }
}
