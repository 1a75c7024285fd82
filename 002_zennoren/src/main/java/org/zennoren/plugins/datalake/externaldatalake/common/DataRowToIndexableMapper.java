/*
 * Turns each queried data lake row into a Graylog message ready for indexing. toIndexable picks a
 * timestamp and builds a short message through OCSFShortMessageCreator. It then creates the
 * message with the data lake id as the source, adds the stream when one is given, copies every row
 * entry in as a field, records a size and makes sure a message id exists. Instances come from
 * DataRowToIndexableMapperFactory and keep no mutable state of their own.
 */
package org.zennoren.plugins.datalake.externaldatalake.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import org.zennoren.plugins.datalake.archive.ToIndexableMapper;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageFactory;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.buffers.processors.MessageULIDGenerator;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataRowToIndexableMapper implements ToIndexableMapper<DataLakeRow> {

    private static final Logger LOG = LoggerFactory.getLogger(DataRowToIndexableMapper.class);

    private final MessageFactory messageFactory;
    private final MessageULIDGenerator messageULIDGenerator;
    private final String dataLakeId;
    private final OCSFShortMessageCreator shortMessageCreator;
    private final Stream stream;
    private final ObjectMapper objectMapper;

    public DataRowToIndexableMapper(MessageFactory messageFactory,
                                    MessageULIDGenerator messageULIDGenerator,
                                    OCSFShortMessageCreator shortMessageCreator,
                                    String dataLakeId,
                                    Stream stream,
                                    ObjectMapper objectMapper) {
        this.messageFactory = messageFactory;
        this.messageULIDGenerator = messageULIDGenerator;
        this.dataLakeId = dataLakeId;
        this.shortMessageCreator = shortMessageCreator;
        this.stream = stream;
        this.objectMapper = objectMapper;
    }

    @Override
    public Indexable toIndexable(DataLakeRow dataLakeRow) {
        final DateTime timestamp = obtainTimestamp(dataLakeRow);
        String shortMessage = shortMessageCreator.createShortMessage(dataLakeRow, timestamp);
        final var message = messageFactory.createMessage(shortMessage, dataLakeId, timestamp);
        // retrieveForInput passes a null stream, so its messages get no stream at all.
        if (stream != null) {
            message.addStream(stream);
        }
        // Fields come from the row as they are, so a row that carries gl2_message_id supplies the
        // id that addGl2MessageId then keeps.
        message.addFields(dataLakeRow.dataLakeMessage());
        try {
            // Counts only the JSON bytes of the row's values, not its keys; for example the values
            // "ab" and 1 serialize to ["ab",1], which is 8 bytes.
            int dataRowValuesSize = objectMapper.writeValueAsBytes(dataLakeRow.dataLakeMessage().values()).length;
            message.addField("gl2_input_message_size", (long) dataRowValuesSize);
        } catch (JsonProcessingException e) {
            LOG.debug("Failed to compute data row size, using fallback input message size", e);
            // The fallback counts the characters of the values' toString form, not bytes, so its
            // number can differ from the JSON size.
            message.addField("gl2_input_message_size", (long) dataLakeRow.dataLakeMessage().values().toString().length());
        }
        addGl2MessageId(message);
        return message;
    }

    private void addGl2MessageId(Message message) {
        // A ULID is generated only when the row gave no gl2_message_id or gave a null or empty
        // one.
        if (!message.hasField("gl2_message_id") || Strings.isNullOrEmpty(message.getFieldAs(String.class, "gl2_message_id"))) {
            message.addField("gl2_message_id", messageULIDGenerator.createULID(message));
        }
    }

    private DateTime obtainTimestamp(DataLakeRow record) {
        // Uses the row's time_dt value, falling back to the current time when it is missing.
        final var dataLakeDataTime = record.dataLakeMessage().get("time_dt");
        return dataLakeDataTime != null ? (DateTime) dataLakeDataTime : DateTime.now(DateTimeZone.UTC);
    }
}
