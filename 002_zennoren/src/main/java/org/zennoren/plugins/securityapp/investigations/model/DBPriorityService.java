/*
 * Stores investigation priorities by reusing the generic priority service, bound to the
 * "investigation_priorities" collection.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import jakarta.inject.Inject;

import org.zennoren.plugins.securityapp.common.model.GenericDBPriorityService;
import org.graylog2.database.MongoCollections;

public class DBPriorityService extends GenericDBPriorityService {
    public static final String COLLECTION_NAME = "investigation_priorities";

    @Inject
    public DBPriorityService(MongoCollections mongoCollections) {
        super(COLLECTION_NAME, mongoCollections);
    }
}
