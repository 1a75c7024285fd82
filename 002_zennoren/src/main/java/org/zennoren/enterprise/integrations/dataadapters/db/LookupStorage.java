package org.zennoren.enterprise.integrations.dataadapters.db;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;
import org.bson.Document;
import org.graylog2.jackson.TypeReferences;
import org.joda.time.DateTime;
import org.zennoren.enterprise.integrations.dataadapters.dto.LookupStorageDto;

import java.util.List;
import java.util.Optional;

/**
 * The database table of one data adapter: its feed's records by lookup key. Every node reads it;
 * only the node that handles the feed updates writes it.
 */
public class LookupStorage {
    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    LookupStorage(MongoCollection<Document> collection, ObjectMapper objectMapper) {
        this.collection = collection;
        this.objectMapper = objectMapper;
    }

    /** Creates the unique key index and the index on the update time. */
    public void init() {
        collection.createIndex(Indexes.ascending(LookupStorageDto.FIELD_KEY), new IndexOptions().unique(true));
        collection.createIndex(Indexes.ascending(LookupStorageDto.FIELD_UPDATED_AT));
    }

    public void purgeTable() {
        collection.deleteMany(new Document());
    }

    /** Inserts the records, replacing those stored under the same keys. */
    public void upsert(List<LookupStorageDto> records) {
        if (records.isEmpty()) {
            return;
        }
        final List<WriteModel<Document>> writes = records.stream()
                .<WriteModel<Document>>map(record -> new ReplaceOneModel<>(Filters.eq(LookupStorageDto.FIELD_KEY, record.key()),
                        new Document(LookupStorageDto.FIELD_KEY, record.key())
                                .append(LookupStorageDto.FIELD_DATA, new Document(objectMapper.convertValue(record.data(), TypeReferences.MAP_STRING_OBJECT)))
                                .append(LookupStorageDto.FIELD_UPDATED_AT, record.updatedAt().toDate()),
                        new ReplaceOptions().upsert(true)))
                .toList();
        collection.bulkWrite(writes);
    }

    /** Removes the records the last feed no longer delivered. */
    public void deleteNotUpdatedSince(DateTime updateTime) {
        collection.deleteMany(Filters.lt(LookupStorageDto.FIELD_UPDATED_AT, updateTime.toDate()));
    }

    /** The stored record for the key, as a map. */
    public Optional<Object> lookup(String key) {
        final Document document = collection.find(Filters.eq(LookupStorageDto.FIELD_KEY, key)).first();
        return Optional.ofNullable(document).map(d -> d.get(LookupStorageDto.FIELD_DATA));
    }

    /** Drops the table: the adapter was deleted. */
    public void tearDown() {
        collection.drop();
    }
}
