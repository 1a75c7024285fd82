// Stand-in for the host server's audit formatter API: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit.formatter;

import com.fasterxml.jackson.databind.JsonNode;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventType;

/** Turns an audit event and its context into the parts of an audit log entry; null drops the event. */
public interface AuditEventFormatter {
    FormattedAuditEvent format(AuditActor actor, AuditEventType type, JsonNode context);
}
