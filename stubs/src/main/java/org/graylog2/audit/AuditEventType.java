// Stand-in for the host server's audit event type: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

/** An audit event type "namespace:object:action". */
public record AuditEventType(String namespace, String object, String action) {
    public static AuditEventType create(String type) {
        final String[] parts = type.split(":", 3);
        if (parts.length != 3) {
            throw new IllegalArgumentException("Audit event type must be namespace:object:action: " + type);
        }
        return new AuditEventType(parts[0], parts[1], parts[2]);
    }

    public String toTypeString() {
        return namespace + ":" + object + ":" + action;
    }
}
