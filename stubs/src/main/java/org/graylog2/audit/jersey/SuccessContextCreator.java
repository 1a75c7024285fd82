// Stand-in for the host server's audit: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit.jersey;

import java.util.Map;

/** The audit context of an operation that succeeded on the entity. */
@FunctionalInterface
public interface SuccessContextCreator<T> {
    Map<String, Object> create(T entity, Class<?> entityClass);
}
