// Stand-in for the host server's system notification: the server that loads the plug-ins is not part of this project.
package org.graylog2.notifications;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A system notification shown to the users: its type, severity, node, time and details. */
public class Notification {
    public enum Type {
        GENERIC, DRAWDOWN_LICENSE_ERROR, ARCHIVING_SUMMARY, DATA_TIERING_ROLLOVER_ERROR
    }

    public enum Severity {
        NORMAL, URGENT
    }

    private Type type;
    private Severity severity = Severity.NORMAL;
    private String nodeId;
    private String key;
    private DateTime timestamp = DateTime.now(DateTimeZone.UTC);
    private final Map<String, Object> details = new LinkedHashMap<>();

    public Notification addType(Type type) {
        this.type = type;
        return this;
    }

    public Notification addSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Notification addNode(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public Notification addTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /** Tells notifications of the same type apart. */
    public Notification addKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    public Notification addDetail(String key, Object value) {
        details.put(key, value);
        return this;
    }

    public Type getType() {
        return type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getNodeId() {
        return nodeId;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getDetails() {
        return Collections.unmodifiableMap(details);
    }
}
