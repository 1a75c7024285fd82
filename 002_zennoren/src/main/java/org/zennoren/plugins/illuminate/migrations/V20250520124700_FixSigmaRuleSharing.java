/*
 * Finds every Sigma rule document in the Illuminate scope that has an event definition id, and
 * maps each event definition's GRN to its rule's GRN. It then asks the grant service for the
 * owners of those event definitions. Each owner is ensured the own capability on the matching
 * rule. Nothing is recorded on completion.
 */
package org.zennoren.plugins.illuminate.migrations;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.securityapp.sigma.SigmaGRNTypes;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sigma rules that Illuminate installed were shared through their event definitions only. Each
 * owner of the event definition of an Illuminate Sigma rule becomes an owner of the rule too.
 */
public class V20250520124700_FixSigmaRuleSharing extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20250520124700_FixSigmaRuleSharing.class);

    private final MongoConnection mongoConnection;
    private final DBGrantService grantService;

    @Inject
    public V20250520124700_FixSigmaRuleSharing(MongoConnection mongoConnection, DBGrantService grantService) {
        this.mongoConnection = mongoConnection;
        this.grantService = grantService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2025-05-20T12:47:00Z");
    }

    @Override
    public void upgrade() {
        final Map<GRN, GRN> ruleByEventDefinition = new HashMap<>();
        for (Document rule : mongoConnection.getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME)
                .find(Filters.and(Filters.eq("scope", V20250916184800_AddIlluminateEntitySources.ILLUMINATE), Filters.exists("event_definition_id")))) {
            final String eventDefinitionId = rule.getString("event_definition_id");
            // The exists filter also matches a field that is present but null; getString then
            // returns null, so those rules are skipped.
            if (eventDefinitionId != null) {
                // If two rules share one event definition, the later one in query order replaces
                // the earlier in the map, so only that rule gains the owners.
                ruleByEventDefinition.put(GRNTypes.EVENT_DEFINITION.toGRN(eventDefinitionId),
                        SigmaGRNTypes.SIGMA_RULE.toGRN(rule.getObjectId("_id").toHexString()));
            }
        }
        // With no matching rule, the grant service is never queried.
        if (ruleByEventDefinition.isEmpty()) {
            return;
        }
        final Map<GRN, Set<GRN>> owners = grantService.getOwnersForTargets(ruleByEventDefinition.keySet());
        // Every grantee of each event definition gets the grant on the rule that event definition
        // maps to; the fixed string is passed as the last argument of ensure.
        owners.forEach((eventDefinition, grantees) -> grantees.forEach(grantee -> {
            grantService.ensure(grantee, Capability.OWN, ruleByEventDefinition.get(eventDefinition), "admin");
            LOG.debug("Made <{}> an owner of Sigma rule <{}>", grantee, ruleByEventDefinition.get(eventDefinition));
        }));
    }
}
