package org.zennoren.enterprise.integrations.salesforce;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;

import org.bson.Document;
import org.zennoren.enterprise.integrations.salesforce.api.requests.SalesforceRequest;
import org.graylog2.database.MongoConnection;
import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce inputs used to name only their org's My Domain; the client now takes the org's base
 * URL. Each stored Salesforce input that has a domain and no base URL gets
 * https://DOMAIN.my.salesforce.com as its base URL. Inputs that already have one are left alone,
 * so running it again changes nothing.
 */
public class V20241206130500_MigrateSalesforceInputToBaseUrl extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V20241206130500_MigrateSalesforceInputToBaseUrl.class);
    static final String INPUTS_COLLECTION = "inputs";
    static final String LEGACY_DOMAIN = "salesforce_domain";

    private final MongoCollection<Document> inputs;

    @Inject
    public V20241206130500_MigrateSalesforceInputToBaseUrl(MongoConnection mongoConnection) {
        this.inputs = mongoConnection.getMongoDatabase().getCollection(INPUTS_COLLECTION);
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2024-12-06T13:05:00Z");
    }

    @Override
    public void upgrade() {
        int migrated = 0;
        for (Document input : inputs.find(Filters.and(
                Filters.eq("type", SalesforceInput.class.getCanonicalName()),
                Filters.exists("configuration." + LEGACY_DOMAIN),
                Filters.exists("configuration." + SalesforceRequest.SALESFORCE_BASE_URL, false)))) {
            final String domain = input.get("configuration", Document.class).getString(LEGACY_DOMAIN);
            if (domain == null || domain.isBlank()) {
                continue;
            }
            inputs.updateOne(Filters.eq("_id", input.get("_id")),
                    Updates.set("configuration." + SalesforceRequest.SALESFORCE_BASE_URL, "https://" + domain.trim() + ".my.salesforce.com"));
            migrated++;
        }
        if (migrated > 0) {
            LOG.info("Set the base URL of {} Salesforce inputs.", migrated);
        }
    }
}
