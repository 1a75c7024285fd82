package org.zennoren.plugins.auditlog.common;

import com.floreysoft.jmte.Engine;

import java.util.HashMap;
import java.util.Map;

/**
 * An audit log entry as people read it: its message template filled with the attributes and the
 * actor, namespace, object and action.
 */
public class AuditLogEntryView {
    private static final Engine TEMPLATE_ENGINE = new Engine();

    private final AuditLogEntry entry;

    public AuditLogEntryView(AuditLogEntry entry) {
        this.entry = entry;
    }

    public String message() {
        final Map<String, Object> model = new HashMap<>(entry.attributes());
        model.put("actor", entry.actor());
        model.put("namespace", entry.namespace());
        model.put("object", entry.object());
        model.put("action", entry.action());
        return TEMPLATE_ENGINE.transform(entry.messageTemplate(), model);
    }
}
