package org.zennoren.plugins.contentui;

import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;

/**
 * A database service for accessing and managing {@link EventTypeCategory} items. A category and sub
 * category pair is unique, as the UI mapping keys the records by them.
 */
public class EventTypeCategoryDbService extends ContentUiDbService<EventTypeCategory> {
    private static final Bson UNIQUE_KEYS = Indexes.ascending(EventTypeCategory.FLD_CATEGORY, EventTypeCategory.FLD_SUB_CATEGORY);
    private static final String COLLECTION_NAME = "event_type_category";

    @Inject
    public EventTypeCategoryDbService(MongoCollections mongoCollections) {
        super(mongoCollections, COLLECTION_NAME, EventTypeCategory.class);
    }

    @Override
    protected Optional<Bson> createUniqueIndexKeys() {
        return Optional.of(UNIQUE_KEYS);
    }
}
