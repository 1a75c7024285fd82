package org.zennoren.plugins.securityapp.sigma.processor;

import org.graylog2.host.HostInjector;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.event.Event;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorEngine;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.SigmaTestHost;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Cardinality;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Sigma event processors as the host registers them: "sigma-v1" turns the stored rule into a
 * search query, refuses to run without a Security licence, and counts grouped messages for count
 * correlations; the temporal correlation processor refuses without a licence too.
 */
class SigmaEventProcessorTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static SigmaRuleDto rule;

    @BeforeAll
    static void startHost() throws Exception {
        host = SigmaTestHost.start(dataDir);
        final User admin = new User() {
            @Override
            public String getId() {
                return "admin";
            }

            @Override
            public String getName() {
                return "admin";
            }
        };
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        rule = service.get(service.create(RuleRequestResponse.builder()
                .ruleSource(SigmaTestHost.RULE_SOURCE)
                .searchWithinMs(300_000)
                .executeEveryMs(300_000)
                .build(), admin).id());
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static EventDefinition definition(SigmaEventProcessorConfig config) {
        return new EventDefinition() {
            @Override
            public String id() {
                return rule.eventDefinitionId();
            }

            @Override
            public String title() {
                return "Sigma: Whoami Execution";
            }

            @Override
            public String description() {
                return "";
            }

            @Override
            public long priority() {
                return 3;
            }

            @Override
            public EventProcessorConfig config() {
                return config;
            }
        };
    }

    private static SigmaEventProcessorConfig config() {
        return SigmaEventProcessorConfig.builder().sigmaRuleId(rule.id()).searchWithinMs(300_000).executeEveryMs(300_000).build();
    }

    @Test
    void theRuleBecomesTheQueryOfItsDetectionAndARunIsRefusedWithoutALicence() throws Exception {
        final SigmaEventProcessor processor = host.getInstance(SigmaEventProcessor.Factory.class).create(definition(config()));
        assertThat(processor.createQuery(rule)).isEqualTo("(Image: /.*[\\\\]whoami\\.exe/)");

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class)
                .execute(definition(config()), SigmaEventProcessorParameters.create(AbsoluteRange.create(now.minusMinutes(1), now))))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("Security license");
    }

    @Test
    void aTemporalCorrelationDefinitionRunsTheRegisteredCorrelationProcessorWhichAlsoRefusesWithoutALicence() {
        final EventDefinitionDto definition = EventDefinitionDto.builder()
                .id(rule.eventDefinitionId())
                .title("Sigma: Whoami Then Logon")
                .config(SigmaCorrelationEventProcessorConfig.builder()
                        .sigmaRuleId(rule.id())
                        .groupBy(Set.of("User"))
                        .sources(List.of())
                        .rules(List.of())
                        .searchWithinMs(300_000)
                        .executeEveryMs(300_000)
                        .build())
                .build();
        final DateTime now = DateTime.now(DateTimeZone.UTC);

        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(definition,
                SigmaCorrelationEventProcessorParameters.builder().timerange(AbsoluteRange.create(now.minusMinutes(5), now)).build()))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Enterprise license");
    }

    @Test
    void eventsCarryTheRuleTagsAndCountCorrelationsCountMessagesAndDistinctValuesPerGroup() {
        final Event event = new Event("e-1", SigmaEventProcessorConfig.TYPE_NAME, rule.eventDefinitionId(), DateTime.now(DateTimeZone.UTC), "whoami");
        SigmaEventProcessor.addSigmaFieldsToEvent(rule.parsedRule(), event);
        assertThat(event.getField("sigma_rule_tag_0").value()).isEqualTo("attack.discovery");
        assertThat(event.getField("sigma_rule_tag_1").value()).isEqualTo("attack.t1033");

        final List<Message> messages = List.of(message("alice", "pc-1"), message("alice", "pc-2"), message("alice", "pc-2"),
                message("bob", "pc-1"), message(null, "pc-3"));
        final Map<Map<String, String>, List<Message>> groups = SigmaEventProcessor.groupMessages(messages, List.of("User"));
        assertThat(groups).containsOnlyKeys(Map.of("User", "alice"), Map.of("User", "bob"));

        final Map<String, Double> values = SigmaEventProcessor.seriesValues(
                List.of(Count.builder().id("count-").build(), Cardinality.builder().id("card-Computer").field("Computer").build()),
                groups.get(Map.of("User", "alice")));
        assertThat(values).containsEntry("count-", 3.0).containsEntry("card-Computer", 2.0);
    }

    private static Message message(String user, String computer) {
        final Message message = new Message("whoami", "test", DateTime.now(DateTimeZone.UTC));
        if (user != null) {
            message.addField("User", user);
        }
        message.addField("Computer", computer);
        return message;
    }
}
