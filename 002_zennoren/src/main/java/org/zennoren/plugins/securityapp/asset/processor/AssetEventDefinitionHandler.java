package org.zennoren.plugins.securityapp.asset.processor;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoConnection;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdConfig;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the asset priorities that asset event definitions filter on in step with the priority list:
 * when priorities are added, renumbered or removed, the stored definitions follow.
 */
public class AssetEventDefinitionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventDefinitionHandler.class);

    static final String FIELD_CONFIG_TYPE = "config.type";
    static final String FIELD_PRIORITIES = "config." + AssetEventProcessorConfig.FIELD_SUBTYPE_CONFIG + "." + RiskScoreThresholdConfig.FIELD_PRIORITIES;

    private final MongoCollection<Document> eventDefinitions;

    @Inject
    public AssetEventDefinitionHandler(MongoConnection mongoConnection) {
        this.eventDefinitions = mongoConnection.getMongoDatabase().getCollection(DBEventDefinitionService.COLLECTION_NAME);
    }

    /**
     * A new priority takes value 1, so every stored value moves up by one.
     */
    public void incrementAllPriorities() {
        rewritePriorities(value -> value + 1);
    }

    /**
     * Maps old values to the priority that now has the value; values not in the map stay.
     */
    public void updatePriorities(Map<Integer, Priority> updatedPriorityValues) {
        rewritePriorities(value -> updatedPriorityValues.containsKey(value) ? updatedPriorityValues.get(value).priority() : value);
    }

    /**
     * Drops the value from every definition; the remaining values are renumbered by updatePriorities.
     */
    public void removePriority(int priority) {
        rewritePriorities(value -> value == priority ? null : value);
    }

    // Each definition is read and written as a whole list; a function result of null drops the value.
    private void rewritePriorities(Function<Integer, Integer> change) {
        final Bson query = Filters.and(Filters.eq(FIELD_CONFIG_TYPE, AssetEventProcessorConfig.TYPE_NAME), Filters.exists(FIELD_PRIORITIES));
        final List<Document> definitions = eventDefinitions.find(query).into(new ArrayList<>());
        for (Document definition : definitions) {
            final Document subtypeConfig = definition.get("config", Document.class).get(AssetEventProcessorConfig.FIELD_SUBTYPE_CONFIG, Document.class);
            final List<?> stored = subtypeConfig == null ? null : subtypeConfig.get(RiskScoreThresholdConfig.FIELD_PRIORITIES, List.class);
            if (stored == null) {
                continue;
            }
            final List<Integer> updated = new ArrayList<>();
            for (Object value : stored) {
                final Integer changed = change.apply(((Number) value).intValue());
                if (changed != null && !updated.contains(changed)) {
                    updated.add(changed);
                }
            }
            eventDefinitions.updateOne(Filters.eq("_id", definition.get("_id")), Updates.set(FIELD_PRIORITIES, updated));
            LOG.debug("Updated asset priorities of event definition [{}] to {}.", definition.get("_id"), updated);
        }
    }
}
