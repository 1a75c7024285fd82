/*
 * Stores per-adapter override key/value pairs in a MongoDB collection, serving them through
 * IlluminateOverrideProvider. Each entry records both a data_adapter_id and a
 * mapped_data_adapter_id. A single-key lookup chooses which field to match by whether the given id
 * is a valid ObjectId, while the bulk read matches either field. Inserts optionally lowercase
 * keys, keep the later of any colliding keys and write everything in one batch; deletes match
 * data_adapter_id only.
 */
package org.zennoren.plugins.lookup.service;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.DeleteResult;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileOverrideEntry;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.lookup.dto.MongoDBOverrideEntry;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBOverrideProvider implements IlluminateOverrideProvider {
    public static final String OVERRIDE_TYPE = "mongo";
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBOverrideProvider.class);

    private static final String COLLECTION_NAME = "illuminate_lut_overrides";

    private final MongoCollection<MongoDBOverrideEntry> collection;

    @Inject
    public MongoDBOverrideProvider(final MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, MongoDBOverrideEntry.class);

        // Separate indexes back lookups on either adapter id field.
        collection.createIndex(Indexes.ascending("data_adapter_id"));
        collection.createIndex(Indexes.ascending("mapped_data_adapter_id"));
        // Inserting a key that already exists for the same data_adapter_id fails. With
        // case-insensitive lookup, keys that differ only in case are stored once, with the last value given.
        collection.createIndex(new BasicDBObject("data_adapter_id", 1)
                .append("key", 1), new IndexOptions().unique(true));
    }

    @Override
    public Optional<IlluminateCSVFileOverrideEntry> getByAdapterIdAndKey(String adapterId, String key) {
        final MongoDBOverrideEntry entry;
        // A valid ObjectId string (24 hex characters) is matched against mapped_data_adapter_id,
        // any other string against data_adapter_id. The key is matched exactly and is not
        // lowercased here, so for case-insensitive overrides callers must pass the lowercased key.
        if (ObjectId.isValid(adapterId)) {
            entry = collection.find(Filters.and(
                    Filters.eq("mapped_data_adapter_id", adapterId),
                    Filters.eq("key", key)
            )).first();
        } else {
            entry = collection.find(Filters.and(
                    Filters.eq("data_adapter_id", adapterId),
                    Filters.eq("key", key)
            )).first();
        }
        if (entry == null) {
            return Optional.empty();
        }

        // The result carries the id as passed in, whichever field it matched.
        return Optional.of(IlluminateCSVFileOverrideEntry.create(adapterId, key, entry.value()));
    }

    @Override
    public Map<String, String> getByAdapterId(String adapterId) {
        final Bson query = Filters.or(
                Filters.eq("data_adapter_id", adapterId),
                Filters.eq("mapped_data_adapter_id", adapterId)
        );

        try (var stream = MongoUtils.stream(collection.find(query))) {
            // Matches either id field. Collectors.toMap throws IllegalStateException if two
            // matched documents share a key, and NullPointerException on a null value.
            return stream.collect(Collectors.toMap(MongoDBOverrideEntry::key, MongoDBOverrideEntry::value));
        }
    }

    @Override
    public void deleteAllByAdapterId(String adapterId) {
        // Entries are matched by data_adapter_id only, never by mapped_data_adapter_id.
        final DeleteResult deleteResult = this.collection.deleteMany(Filters.eq("data_adapter_id", adapterId));
        LOG.debug("Removed {} entries in override table for data adapter {}", deleteResult.getDeletedCount(), adapterId);
    }

    @Override
    public void insertOverridesForAdapterId(String dataAdapterId, String mappedDatAdapterId, boolean caseInsensitiveLookup, Map<String, String> overrides) {
        // Lowercasing with Locale.ENGLISH keeps the result independent of the default locale. When
        // keys collide after lowercasing, the later one in the input map's iteration order wins,
        // e.g. Foo=1 then FOO=2 stores foo=2; the LinkedHashMap preserves first-seen key order for
        // the insert.
        Map<String, MongoDBOverrideEntry> overrideEntries = overrides.entrySet().stream().map(entry ->
                MongoDBOverrideEntry.builder()
                        .dataAdapterId(dataAdapterId)
                        .mappedDataAdapterId(mappedDatAdapterId)
                        .key(caseInsensitiveLookup ? String.valueOf(entry.getKey()).toLowerCase(Locale.ENGLISH) : entry.getKey())
                        .value(entry.getValue())
                        .build()
        ).collect(Collectors.toMap(MongoDBOverrideEntry::key, entry -> entry, (earlier, later) -> later, LinkedHashMap::new));
        // Everything is written in a single batch; this method does not remove overrides already
        // stored for the adapter.
        this.collection.insertMany(List.copyOf(overrideEntries.values()));
        LOG.debug("Inserted overrides for data adapter {}", dataAdapterId);
    }
}
