package org.zennoren.plugins.securityapp.sigma.model;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;

/** The rule names that a threat chain summary shows, read from the stored Sigma rules. */
class DBSigmaRuleServiceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of());
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void onlyStoredRulesWithOneOfTheRuleIdsAreReturnedWithTheirDatabaseIdAndTitle() {
        final ObjectId wanted = new ObjectId();
        host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBSigmaRuleService.COLLECTION_NAME).insertMany(List.of(
                new Document("_id", wanted).append("parsed_rule", new Document("id", "rule-a").append("title", "Rule A")),
                new Document("_id", new ObjectId()).append("parsed_rule", new Document("id", "rule-b").append("title", "Rule B")),
                new Document("_id", new ObjectId()).append("enabled", true)));

        try (Stream<RuleIdName> rules = host.getInstance(DBSigmaRuleService.class).streamAllByRuleIds(Set.of("rule-a", "rule-c"))) {
            assertThat(rules.toList()).containsExactly(new RuleIdName(wanted.toHexString(), "rule-a", "Rule A"));
        }
    }
}
