/*
 * Turns an Iceberg record into an indexable message by reading its raw field as a JSON
 * IndexDocument, building a message from it, and wrapping that message according to the record's
 * indexed flag.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.iceberg.data.Record;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.graylog2.indexer.messages.ImmutableMessage;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.MessageFactory;

public class RecordToIndexableMapper implements ToIndexableMapper<Record> {
    private final ObjectMapper objectMapper;
    private final MessageFactory messageFactory;

    @Inject
    public RecordToIndexableMapper(ArchiveObjectMapperProvider objectMapperProvider,
                                   MessageFactory messageFactory) {
        this.objectMapper = objectMapperProvider.get();
        this.messageFactory = messageFactory;
    }

    @Override
    public Indexable toIndexable(Record record) throws IOException {
        // A missing or non-Boolean indexed field counts as true.
        final boolean isIndexed = record.getField("indexed") instanceof Boolean b ? b : true;
        // raw must be a ByteBuffer; array() returns its whole backing array regardless of position
        // and limit, and throws for a buffer with no accessible array.
        final var message = objectMapper.readValue(((ByteBuffer) record.getField("raw")).array(), IndexDocument.class)
                .toMessage(this.messageFactory);
        // Indexed records are wrapped with ZeroSizeIndexable and all others with
        // ImmutableMessage.wrap.
        if (isIndexed) {
            return ZeroSizeIndexable.of(message);
        } else {
            return ImmutableMessage.wrap(message);
        }
    }
}
