/*
 * Wraps one stored message's field map and turns it into a Message. Jackson reads and writes the
 * document as the bare map, and the getters pull the message, source, timestamp and streams out of
 * it while accepting several value types. The Message is built from those special fields and then
 * receives all remaining fields unchanged.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One message as it is stored in an index: its fields by name. Archive segments hold one such
 * document per line, as a flat JSON object, so archiving and restoring keep every field.
 */
public class IndexDocument {
    /**
     * Tried first for timestamps given as text, and read as UTC.
     */
    private static final DateTimeFormatter INDEX_DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();
    private static final String FIELD_STREAMS = "streams";

    private final Map<String, Object> fields;

    @JsonCreator
    public IndexDocument(Map<String, Object> fields) {
        // Keeps the given map itself, not a copy, so later changes to that map show through this
        // document.
        this.fields = fields;
    }

    @JsonValue
    public Map<String, Object> getFields() {
        return fields;
    }

    public String getSource() {
        final Object source = fields.get(Message.FIELD_SOURCE);
        return source == null ? null : source.toString();
    }

    /**
     * The stream ids of the document; empty when it has none.
     */
    public List<String> getStreams() {
        final Object streams = fields.get(FIELD_STREAMS);
        // A collection gives one id per element through String.valueOf; a single non-null value
        // gives a one-element list of its text.
        if (streams instanceof Collection<?> ids) {
            return ids.stream().map(String::valueOf).toList();
        }
        return streams == null ? List.of() : List.of(streams.toString());
    }

    /**
     * The timestamp in the index's date format (UTC), an ISO date, or epoch milliseconds.
     */
    public DateTime getTimestamp() {
        // Cases in order: a DateTime is returned as is, a number counts epoch milliseconds in UTC,
        // a missing value throws, and any other value is parsed as text, first with the index
        // format and then as an ISO date in UTC. Example: the number 1000 gives one second after
        // the epoch, in UTC.
        final Object timestamp = fields.get(Message.FIELD_TIMESTAMP);
        if (timestamp instanceof DateTime dateTime) {
            return dateTime;
        }
        if (timestamp instanceof Number millis) {
            return new DateTime(millis.longValue(), DateTimeZone.UTC);
        }
        if (timestamp == null) {
            throw new IllegalStateException("Document has no timestamp: " + fields);
        }
        final String value = timestamp.toString();
        try {
            return INDEX_DATE_FORMAT.parseDateTime(value);
        } catch (IllegalArgumentException e) {
            // Text that neither format accepts makes this constructor throw
            // IllegalArgumentException.
            return new DateTime(value, DateTimeZone.UTC);
        }
    }

    public Message toMessage(MessageFactory messageFactory) {
        return withFields(messageFactory.createMessage(messageText(), getSource(), getTimestamp()));
    }

    public Message toMessage() {
        return withFields(new Message(messageText(), getSource(), getTimestamp()));
    }

    private String messageText() {
        final Object message = fields.get(Message.FIELD_MESSAGE);
        return message == null ? null : message.toString();
    }

    private Message withFields(Message message) {
        // Copies the map so the removals leave this document unchanged, and drops the three fields
        // already passed to the Message constructor.
        final Map<String, Object> other = new HashMap<>(fields);
        other.remove(Message.FIELD_MESSAGE);
        other.remove(Message.FIELD_SOURCE);
        other.remove(Message.FIELD_TIMESTAMP);
        message.addFields(other);
        return message;
    }

    @Override
    public String toString() {
        return "IndexDocument" + fields;
    }
}
