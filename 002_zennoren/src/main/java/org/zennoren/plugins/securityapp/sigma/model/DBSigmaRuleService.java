package org.zennoren.plugins.securityapp.sigma.model;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Stream;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.utils.MongoUtils;

/**
 * The stored Sigma rules ("sigma_rules" collection). Each document holds the parsed rule under
 * parsed_rule, whose id is the Sigma rule id and whose title is the rule's name.
 */
public class DBSigmaRuleService {
    public static final String COLLECTION_NAME = "sigma_rules";
    public static final String PARSED_RULE = "parsed_rule.";
    public static final String RULE_ID = "parsed_rule.id";
    public static final String RULE_TITLE = "parsed_rule.title";

    private final com.mongodb.client.MongoCollection<Document> documents;

    @Inject
    public DBSigmaRuleService(MongoConnection mongoConnection) {
        this.documents = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    /**
     * The database id, Sigma rule id and title of each stored rule whose Sigma rule id is one of the
     * given ones; rules without a parsed rule id are left out. The caller closes the stream.
     */
    public Stream<RuleIdName> streamAllByRuleIds(Set<String> ruleIds) {
        return MongoUtils.stream(documents.find(Filters.in(RULE_ID, ruleIds))
                        .projection(Projections.include(RULE_ID, RULE_TITLE)))
                .map(document -> {
                    final Document parsedRule = document.get("parsed_rule", Document.class);
                    return parsedRule == null || parsedRule.getString("id") == null ? null
                            : new RuleIdName(document.getObjectId("_id").toHexString(), parsedRule.getString("id"), parsedRule.getString("title"));
                })
                .filter(java.util.Objects::nonNull);
    }
}
