// Stand-in for the host server's audit API: the server that loads the plug-ins is not part of this project.
package org.graylog2.audit;

import java.util.Set;

public interface PluginAuditEventTypes {
    Set<String> auditEventTypes();
}
