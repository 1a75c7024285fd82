// Stand-in for the host server's message factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import org.joda.time.DateTime;

public class MessageFactory {
    public Message createMessage(String message, String source, DateTime timestamp) {
        return new Message(message, source, timestamp);
    }

    /** A message with the given fields; message, source and timestamp are taken from them (timestamp: now when absent). */
    public Message createMessage(java.util.Map<String, Object> fields) {
        final Object timestamp = fields.get(Message.FIELD_TIMESTAMP);
        final Message message = createMessage(String.valueOf(fields.getOrDefault(Message.FIELD_MESSAGE, "")),
                String.valueOf(fields.getOrDefault(Message.FIELD_SOURCE, "")),
                timestamp instanceof DateTime dateTime ? dateTime
                        : timestamp != null ? DateTime.parse(timestamp.toString()) : DateTime.now(org.joda.time.DateTimeZone.UTC));
        fields.forEach((key, value) -> {
            if (!Message.FIELD_TIMESTAMP.equals(key)) {
                message.addField(key, value);
            }
        });
        return message;
    }
}
