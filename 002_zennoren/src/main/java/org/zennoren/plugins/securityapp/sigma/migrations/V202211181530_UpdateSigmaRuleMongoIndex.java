package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;

/**
 * Leaves the Sigma rules collection with the unique indexes that the rule service relies on (the
 * Sigma rule id and the title) and drops any other index that earlier versions created on it.
 */
public class V202211181530_UpdateSigmaRuleMongoIndex extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V202211181530_UpdateSigmaRuleMongoIndex.class);
    private static final Set<String> KEPT_KEYS = Set.of("_id", DBSigmaRuleService.RULE_ID, DBSigmaRuleService.RULE_TITLE);

    private final MongoConnection mongoConnection;

    @Inject
    public V202211181530_UpdateSigmaRuleMongoIndex(MongoConnection mongoConnection) {
        this.mongoConnection = mongoConnection;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2022-11-18T15:30:00Z");
    }

    @Override
    public void upgrade() {
        final MongoCollection<Document> collection = mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME);
        final List<String> obsolete = new ArrayList<>();
        for (Document index : collection.listIndexes()) {
            final Document key = index.get("key", Document.class);
            // An index is kept when it is on one of the kept fields alone and, beside _id, unique.
            final boolean kept = key != null && key.size() == 1 && KEPT_KEYS.containsAll(key.keySet())
                    && (key.containsKey("_id") || Boolean.TRUE.equals(index.getBoolean("unique")));
            if (!kept) {
                obsolete.add(index.getString("name"));
            }
        }
        obsolete.forEach(name -> {
            LOG.info("Dropping obsolete index <{}> of the Sigma rules collection.", name);
            collection.dropIndex(name);
        });
        collection.createIndex(Indexes.ascending(DBSigmaRuleService.RULE_ID), new IndexOptions().unique(true));
        collection.createIndex(Indexes.ascending(DBSigmaRuleService.RULE_TITLE), new IndexOptions().unique(true));
    }
}
