// Stand-in for the host server's bulk operations: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.bulk;

/** The audit event type each item of a bulk operation is audited under, the path parameter naming the id, and the entity class. */
public record AuditParams(String eventType, String entityIdInPathParam, Class<?> entityClass) {
}
