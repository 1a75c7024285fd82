package org.zennoren.plugins.datalake.iceberg.query.fields;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.data.Record;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.archive.json.ArchiveObjectMapperProvider;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;

/**
 * Turns a Data Lake record into a row. The row always holds the record's "id" and "timestamp"
 * (rows are ordered by them); the message fields come from the stored document in "raw": all of
 * them, or only the requested ones.
 */
public class IcebergRecordToRowMapper {
    private final ObjectMapper objectMapper;

    @Inject
    public IcebergRecordToRowMapper(ArchiveObjectMapperProvider objectMapperProvider) {
        this.objectMapper = objectMapperProvider.get();
    }

    public DataLakeRow map(Record record, boolean extractAllFields, List<String> fields) {
        final Map<String, Object> row = new HashMap<>();
        final Map<String, Object> documentFields = documentFields(record);
        if (extractAllFields) {
            row.putAll(documentFields);
        } else if (fields != null) {
            fields.stream()
                    .filter(documentFields::containsKey)
                    .forEach(field -> row.put(field, documentFields.get(field)));
        }
        row.put("id", record.getField("id"));
        row.put("timestamp", record.getField("timestamp"));
        return new DataLakeRow(row);
    }

    private Map<String, Object> documentFields(Record record) {
        if (!(record.getField("raw") instanceof ByteBuffer raw)) {
            return Map.of();
        }
        final ByteBuffer buffer = raw.duplicate();
        final byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        try {
            return objectMapper.readValue(bytes, IndexDocument.class).getFields();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
