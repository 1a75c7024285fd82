/*
 * Boots a host with only the data node module, runs its migrations without starting the HTTP side,
 * and checks two stored results that share one search id. The search is read through
 * SearchDbService. The dashboard is read as a raw document from the views collection. The try
 * block closes the host even when an assertion fails.
 */
package org.zennoren.plugins.datanode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;

import static org.assertj.core.api.Assertions.assertThat;

/** The data node module as the host joins it: its migration stores the data node metrics search and its dashboard. */
class DatanodeEnterpriseModuleTest {
    @TempDir
    Path dataDir;

    @Test
    void theMigrationStoresTheMetricsSearchAndTheDashboardOverIt() {
        try (HostInjector host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new DatanodeEnterpriseModule()))) {
            // Only the migrations run, since start is never called, so this test exercises the
            // database side alone.
            host.runMigrations();

            final Search search = host.getInstance(SearchDbService.class).get("65b36a1c4a2d7e0001da7a01").orElseThrow();
            assertThat(search.queries()).hasSize(1);

            // The dashboard is read straight from MongoDB by its search_id field, so no view
            // service is involved; first() returns null when no view points at the search.
            final Document dashboard = host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("views")
                    .find(Filters.eq("search_id", "65b36a1c4a2d7e0001da7a01")).first();
            assertThat(dashboard).isNotNull();
            assertThat(dashboard.getString("type")).isEqualTo("DASHBOARD");
        }
    }
}
