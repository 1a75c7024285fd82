// Stand-in for the host server's audit formatter API: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit.formatter;

import java.util.Map;

/** An audit event as an audit log shows it. */
public interface FormattedAuditEvent {
    String actorUrn();

    String namespace();

    String objectUrn();

    String action();

    String messageTemplate();

    Map<String, Object> attributes();
}
