/*
 * Runs against a shared host from SigmaTestHost. Before the tests, one plain Sigma rule is stored
 * under the name whoami_execution so that correlation rules can refer to it. Each test parses a
 * correlation rule text built by correlation() and either passes it straight to the factory or
 * stores it through the rule service and reads the event definition back from the database. The
 * assertions look at the series, group-by, condition expression tree, priority and notifications,
 * and at the messages of rejected rules.
 */
package org.zennoren.plugins.securityapp.sigma;

import org.graylog2.host.HostInjector;
import org.graylog2.plugin.database.users.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.conditions.Expr;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * How a count correlation rule becomes the config of its event definition: the correlated rule is
 * resolved by name, the condition becomes expressions on the series (stored and read back with the
 * definition), and rules it can't be built for are rejected.
 */
class SigmaEventDefinitionDtoFactoryTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Id of the stored whoami_execution rule. Every correlation here names that rule, and the
     * factory is expected to resolve the name to this id.
     */
    private static String correlatedRuleId;
    private static User admin;

    @BeforeAll
    static void startHost() throws Exception {
        host = SigmaTestHost.start(dataDir);
        // A user with only an id and a name, which is all the service calls below need from the
        // acting user.
        admin = new User() {
            @Override
            public String getId() {
                return "admin";
            }

            @Override
            public String getName() {
                return "admin";
            }
        };
        // Prefixing a name line gives the rule the name that the correlation rules list. The 300
        // 000 ms (5 min) search and execute intervals equal the 5m correlation timespan.
        correlatedRuleId = host.getInstance(SigmaRuleService.class).create(RuleRequestResponse.builder()
                .ruleSource("name: whoami_execution\n" + SigmaTestHost.RULE_SOURCE)
                .searchWithinMs(300_000)
                .executeEveryMs(300_000)
                .build(), admin).id();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Builds and parses a correlation rule text without storing it. type is the Sigma correlation
     * type, and condition is YAML already indented by four spaces.
     */
    private static SigmaRuleDto correlation(String type, String condition) throws Exception {
        // The text block strips the common 16-space indent. That leaves condition: at two spaces
        // and %s at column 0, so each condition line's own four spaces nest it under condition:.
        // The rules list item ends up at four spaces, which the replacements in later tests rely
        // on.
        final String source = """
                title: Whoami On Many Hosts
                id: 3a4b5c6d-7e8f-4a0b-8c1d-2e3f4a5b6c7d
                level: medium
                correlation:
                  type: %s
                  rules:
                    - whoami_execution
                  group-by:
                    - User
                  timespan: 5m
                  condition:
                %s
                """.formatted(type, condition);
        // A fixed DTO id is enough because this helper only hands the DTO to the factory and never
        // saves it.
        return SigmaRuleDto.builder()
                .id("65a000000000000000000001")
                .parsedRule(host.getInstance(SigmaRuleParser.class).parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))))
                .ruleSource(source)
                .searchWithinMs(300_000)
                .executeEveryMs(300_000)
                .build();
    }

    @Test
    void aValueCountBecomesACardinalitySeriesOnTheConditionFieldWithBothBoundsJoinedByAnd() throws Exception {
        // value_count with gt 5 and lt 10 on the field Computer; n-1 is the only notification id.
        final EventDefinitionDto definition = host.getInstance(SigmaEventDefinitionDtoFactory.class)
                .create(correlation("value_count", "    gt: 5\n    lt: 10\n    field: Computer"), Set.of("n-1"));

        final SigmaEventProcessorConfig config = (SigmaEventProcessorConfig) definition.config();
        assertThat(config.correlatedRuleId()).isEqualTo(correlatedRuleId);
        assertThat(config.groupBy()).containsExactly("User");
        // The series id joins the card- prefix and the field, giving card-Computer, and the series
        // reads that same field.
        assertThat(config.series()).singleElement().satisfies(series -> {
            assertThat(series.id()).isEqualTo("card-Computer");
            assertThat(series.field()).isEqualTo("Computer");
        });
        final Expr.NumberReference ref = Expr.NumberReference.create("card-Computer");
        // The two bounds are joined by And with the lesser bound first: the count must be below 10
        // and above 5.
        assertThat(config.conditions().expression()).isEqualTo(Expr.And.create(
                Expr.Lesser.create(ref, Expr.NumberValue.create(10)),
                Expr.Greater.create(ref, Expr.NumberValue.create(5))));
        // Sigma level medium becomes priority 2; level high gives 3 in SigmaRuleServiceTest.
        assertThat(definition.priority()).isEqualTo(2);
        assertThat(definition.notifications()).extracting(n -> n.notificationId()).containsExactly("n-1");
    }

    @Test
    void aStoredCountCorrelationReadsBackWithItsSeriesAndConditions() throws Exception {
        // The rule is stored through the service rather than given to the factory, so the series
        // and conditions must survive being written and read back with the definition.
        final SigmaRuleDto dto = correlation("event_count", "    gte: 3");
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        final String id = service.create(RuleRequestResponse.builder().ruleSource(dto.ruleSource())
                .searchWithinMs(300_000).executeEveryMs(300_000).build(), admin).id();

        final EventDefinitionDto stored = host.getInstance(DBEventDefinitionService.class)
                .get(service.get(id).eventDefinitionId()).orElseThrow();
        final SigmaEventProcessorConfig config = (SigmaEventProcessorConfig) stored.config();
        // event_count has no field, so the series id is the count- prefix with nothing after it. A
        // single bound, gte 3, becomes one GreaterEqual with no And around it.
        assertThat(config.series()).containsExactly(Count.builder().id("count-").build());
        assertThat(config.conditions().expression()).isEqualTo(
                Expr.GreaterEqual.create(Expr.NumberReference.create("count-"), Expr.NumberValue.create(3)));
    }

    @Test
    void correlationsWithMoreThanTwoBoundsOrAnUnknownCorrelatedRuleAreRejected() throws Exception {
        final SigmaEventDefinitionDtoFactory factory = host.getInstance(SigmaEventDefinitionDtoFactory.class);

        // Three bounds (gt, lt, eq) are one more than the two allowed.
        assertThatThrownBy(() -> factory.create(correlation("event_count", "    gt: 5\n    lt: 10\n    eq: 7"), Set.of()))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("at most 2 condition expressions");
        final SigmaRuleDto unknown = correlation("event_count", "    gte: 3");
        // Reparses the same text with the rule name replaced, so the correlation points at a name
        // that no stored rule has.
        final SigmaRuleDto withUnknownRule = unknown.toBuilder()
                .parsedRule(host.getInstance(SigmaRuleParser.class).parse(new ByteArrayInputStream(
                        unknown.ruleSource().replace("whoami_execution", "no_such_rule").getBytes(StandardCharsets.UTF_8))))
                .build();
        // The expected message is the same one that the next test expects for two correlated
        // rules.
        assertThatThrownBy(() -> factory.create(withUnknownRule, Set.of()))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("can only have one correlated rule");
    }

    @Test
    void aCountCorrelationOfTwoRulesIsRejected() throws Exception {
        final SigmaRuleDto dto = correlation("event_count", "    gte: 3");
        // Adds a second list item at the same four-space indent, so the parsed correlation names
        // two rules.
        final SigmaRuleDto twoRules = dto.toBuilder()
                .parsedRule(host.getInstance(SigmaRuleParser.class).parse(new ByteArrayInputStream(dto.ruleSource()
                        .replace("- whoami_execution", "- whoami_execution\n    - other_rule").getBytes(StandardCharsets.UTF_8))))
                .build();

        assertThatThrownBy(() -> host.getInstance(SigmaEventDefinitionDtoFactory.class).create(twoRules, Set.of()))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("can only have one correlated rule");
    }
}
