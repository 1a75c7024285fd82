package org.zennoren.enterprise.integrations.audit;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The integrations' REST calls only check credentials and list what can be collected; they change
 * nothing and are not audited, so this plugin adds no audit event types (and no formats) of its
 * own.
 */
public class EnterpriseIntegrationsAuditEventTypes implements PluginAuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }

    public static class Formatter {
        public static final Map<String, FormatDescriptor> DESCRIPTORS = Map.of();
    }
}
