// Stand-in for the host server's message: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import org.joda.time.DateTime;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One log message: its fields by name. */
public class Message implements org.graylog2.indexer.messages.Indexable {
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_FULL_MESSAGE = "full_message";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_TIMESTAMP = "timestamp";

    public static final String FIELD_ID = "_id";

    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final java.util.Set<org.graylog2.plugin.streams.Stream> streams = new java.util.LinkedHashSet<>();
    private String sourceInputId;
    private DateTime receiveTime;
    private int sequenceNr;

    /** When the server (or a forwarder) received the message; null if not recorded. */
    public DateTime getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(DateTime receiveTime) {
        this.receiveTime = receiveTime;
    }

    /** Orders messages received at the same time by one input. */
    public int getSequenceNr() {
        return sequenceNr;
    }

    public void setSequenceNr(int sequenceNr) {
        this.sequenceNr = sequenceNr;
    }

    public String getId() {
        return (String) fields.get(FIELD_ID);
    }

    public void removeField(String key) {
        fields.remove(key);
    }

    public java.util.Set<org.graylog2.plugin.streams.Stream> getStreams() {
        return Collections.unmodifiableSet(streams);
    }

    public void addStream(org.graylog2.plugin.streams.Stream stream) {
        streams.add(stream);
    }

    public boolean removeStream(org.graylog2.plugin.streams.Stream stream) {
        return streams.remove(stream);
    }

    public Message(String message, String source, DateTime timestamp) {
        fields.put(FIELD_MESSAGE, message);
        fields.put(FIELD_SOURCE, source);
        fields.put(FIELD_TIMESTAMP, timestamp);
    }

    /** Null values and empty strings are not stored, as the server does. */
    public void addField(String key, Object value) {
        if (key == null || value == null || (value instanceof String s && s.isEmpty())) {
            return;
        }
        fields.put(key.trim(), value);
    }

    public void addFields(Map<String, ?> values) {
        if (values != null) {
            values.forEach(this::addField);
        }
    }

    public Object getField(String key) {
        return fields.get(key);
    }

    /** The field's value if it has the given type, else null. */
    public <T> T getFieldAs(Class<T> type, String key) {
        final Object value = fields.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public boolean hasField(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Object> getFields() {
        return Collections.unmodifiableMap(fields);
    }

    public String getMessage() {
        return (String) fields.get(FIELD_MESSAGE);
    }

    public String getSource() {
        return (String) fields.get(FIELD_SOURCE);
    }

    public DateTime getTimestamp() {
        return (DateTime) fields.get(FIELD_TIMESTAMP);
    }

    public String getSourceInputId() {
        return sourceInputId;
    }

    public void setSourceInputId(String sourceInputId) {
        this.sourceInputId = sourceInputId;
    }

    /** A message can be indexed once it has a message text, a source and a timestamp. */
    public boolean isComplete() {
        return fields.get(FIELD_MESSAGE) != null && fields.get(FIELD_SOURCE) != null && fields.get(FIELD_TIMESTAMP) != null;
    }

    @Override
    public String toString() {
        return "Message" + fields;
    }
}
