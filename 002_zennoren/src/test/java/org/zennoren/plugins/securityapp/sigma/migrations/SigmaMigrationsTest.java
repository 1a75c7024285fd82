package org.zennoren.plugins.securityapp.sigma.migrations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.plugin.database.users.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.SigmaTestHost;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

/** The Sigma migrations that SigmaModule registers, run again over data that an earlier version left. */
class SigmaMigrationsTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;

    @BeforeAll
    static void startHost() {
        host = SigmaTestHost.start(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    @Test
    void anEventDefinitionTitleWithoutTheSigmaPrefixGetsItAndATitledOneStays() throws Exception {
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        final String ruleId = service.create(RuleRequestResponse.builder()
                .ruleSource(SigmaTestHost.RULE_SOURCE)
                .searchWithinMs(300_000)
                .executeEveryMs(300_000)
                .build(), new User() {
            @Override
            public String getId() {
                return "admin";
            }

            @Override
            public String getName() {
                return "admin";
            }
        }).id();
        final DBEventDefinitionService definitions = host.getInstance(DBEventDefinitionService.class);
        final EventDefinitionDto definition = definitions.get(service.get(ruleId).eventDefinitionId()).orElseThrow();
        definitions.save(definition.toBuilder().title("Whoami Execution").build());

        host.getInstance(V202310231515_UpdateSigmaEventDefinitionTitle.class).upgrade();
        host.getInstance(V202310231515_UpdateSigmaEventDefinitionTitle.class).upgrade();

        assertThat(definitions.get(definition.id()).orElseThrow().title()).isEqualTo("Sigma: Whoami Execution");
    }

    @Test
    void anIndexOfAnEarlierVersionIsDroppedAndTheUniqueRuleIndexesStay() {
        final MongoCollection<Document> rules = host.getInstance(MongoConnection.class).getMongoDatabase()
                .getCollection(DBSigmaRuleService.COLLECTION_NAME);
        rules.createIndex(Indexes.ascending("rule_source"));

        host.getInstance(V202211181530_UpdateSigmaRuleMongoIndex.class).upgrade();

        final List<Document> indexes = rules.listIndexes().into(new ArrayList<>());
        assertThat(indexes).extracting(index -> index.get("key", Document.class).keySet().iterator().next())
                .containsExactlyInAnyOrder("_id", "parsed_rule.id", "parsed_rule.title");
    }
}
