/*
 * Declares the assistant's audit event types; the only one is "ai_assistant:request:sent", which
 * AssistantModule registers.
 */
package org.zennoren.plugins.assistant.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class AssistantEventTypes implements PluginAuditEventTypes {
    private static final String NAMESPACE = "ai_assistant";

    public static final String REQUEST_SENT = NAMESPACE + ":request:sent";


    @Override
    public Set<String> auditEventTypes() {
        return Set.of(
                REQUEST_SENT
        );
    }
}
