/*
 * Runs the Salesforce base-URL migration against a real host's MongoDB "inputs" collection seeded
 * with three inputs, then reads each input's stored configuration back. Only a Salesforce input
 * that has a domain and no base URL is expected to change. An input that already carries a base
 * URL, and an input of another type, must stay as they were. The host is opened in
 * try-with-resources, so its database and services shut down after the single test.
 */
package org.zennoren.enterprise.integrations.salesforce;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.IntegrationsTestModule;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;

class SalesforceMigrationTest {
    @TempDir
    Path dataDir;

    @Test
    void setsTheBaseUrlOnlyOfSalesforceInputsThatHaveADomainAndNoBaseUrl() {
        try (HostInjector host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new IntegrationsTestModule()))) {
            final MongoCollection<Document> inputs = host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("inputs");
            // Inputs are matched by the class's canonical name stored in "type", so the seeded
            // documents use that same string.
            final String type = SalesforceInput.class.getCanonicalName();
            inputs.insertOne(new Document("_id", "old").append("type", type).append("configuration", new Document("salesforce_domain", "acme")));
            inputs.insertOne(new Document("_id", "new").append("type", type)
                    .append("configuration", new Document("salesforce_domain", "acme").append("salesforce_base_url", "https://custom.example")));
            // Same domain but a different type, so the migration must pass it by.
            inputs.insertOne(new Document("_id", "other").append("type", "SomeOtherInput").append("configuration", new Document("salesforce_domain", "acme")));

            host.getInstance(V20241206130500_MigrateSalesforceInputToBaseUrl.class).upgrade();

            assertThat(baseUrl(inputs, "old")).isEqualTo("https://acme.my.salesforce.com");
            // An existing base URL wins over the domain and is not overwritten.
            assertThat(baseUrl(inputs, "new")).isEqualTo("https://custom.example");
            assertThat(baseUrl(inputs, "other")).isNull();
        }
    }

    private static String baseUrl(MongoCollection<Document> inputs, String id) {
        // Assumes the input exists, since first() returns null for an unknown id; the value is
        // read from the nested configuration document.
        return inputs.find(Filters.eq("_id", id)).first().get("configuration", Document.class).getString("salesforce_base_url");
    }
}
