package org.zennoren.plugins.securityapp.asset.model;

import jakarta.inject.Inject;

import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.common.model.GenericDBPriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.graylog2.database.MongoCollections;

/**
 * Priorities for assets, stored in "asset_priorities" (GenericDBPriorityService).
 */
public class DBPriorityService extends GenericDBPriorityService {
    public static final String COLLECTION_NAME = "asset_priorities";

    @Inject
    public DBPriorityService(MongoCollections mongoCollections) {
        super(COLLECTION_NAME, mongoCollections);
    }

    /**
     * The highest priority value in use (the number of priorities), 0 when there are none.
     */
    public int getHighestPriority() {
        try (Stream<Priority> priorities = streamAllOrdered()) {
            return priorities.findFirst().map(Priority::priority).orElse(0);
        }
    }
}
