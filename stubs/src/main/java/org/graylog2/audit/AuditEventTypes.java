// Stand-in for the host server's own audit event types: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

import java.util.Set;

/** The audit event types of the host itself ("server:object:action"); this host example sends none of its own. */
public class AuditEventTypes implements PluginAuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
