/*
 * Drives the Sigma rule service against one shared host. It covers creating, listing, enabling and
 * deleting a rule. It also covers rejecting a duplicate title and a search window above the
 * allowed maximum, having the status periodical turn a rule off once its definition is
 * unscheduled, and relinking a rule to a fresh event definition through a bulk config update. The
 * later tests give their rules a new title and id by string replacement, because stored rules
 * persist across tests and a repeated title is rejected.
 */
package org.zennoren.plugins.securityapp.sigma;

import jakarta.ws.rs.BadRequestException;
import org.graylog2.host.HostInjector;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;

import java.nio.file.Path;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The rule jobs behind the Sigma rule resource, run through the service the host injects: a rule is
 * stored with an unscheduled event definition, enabling schedules it, the status periodical follows
 * the definition, and deleting removes both.
 */
class SigmaRuleServiceTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * The acting user for every call; only an id and a name are provided.
     */
    private static final User ADMIN = new User() {
        @Override
        public String getId() {
            return "admin";
        }

        @Override
        public String getName() {
            return "admin";
        }
    };

    @BeforeAll
    static void startHost() {
        host = SigmaTestHost.start(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Wraps rule text with 300 000 ms (5 min) search and execute intervals, which the service
     * accepts. Only the search window is varied, in one test below.
     */
    private static RuleRequestResponse request(String source) {
        return RuleRequestResponse.builder()
                .ruleSource(source)
                .searchWithinMs(300_000)
                .executeEveryMs(300_000)
                .build();
    }

    @Test
    void aCreatedRuleGetsAnUnscheduledSigmaEventDefinitionWhichEnableSchedulesAndDeleteRemoves() throws Exception {
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        final DBEventDefinitionService definitions = host.getInstance(DBEventDefinitionService.class);

        final RuleRequestResponse created = service.create(request(SigmaTestHost.RULE_SOURCE), ADMIN);
        final String definitionId = service.get(created.id()).eventDefinitionId();
        final EventDefinitionDto definition = definitions.get(definitionId).orElseThrow();
        // The definition title is "Sigma: " plus the rule title, and level high gives priority 3.
        // A new definition starts DISABLED, so creating a rule schedules nothing.
        assertThat(definition.title()).isEqualTo("Sigma: Whoami Execution");
        assertThat(definition.priority()).isEqualTo(3);
        assertThat(definition.state()).isEqualTo(EventDefinition.State.DISABLED);
        // The link goes both ways: the definition config holds the rule id, and the service finds
        // the rule from the definition id.
        assertThat(((SigmaEventProcessorConfig) definition.config()).sigmaRuleId()).isEqualTo(created.id());
        assertThat(service.getRuleIdsByEventDefinitionId(definitionId)).containsExactly(created.id());
        // Free-text query whoami, page 1 with 10 per page, sorted by parsed_rule.title, and a
        // filter that admits every rule. The other tests here use titles without whoami, so
        // exactly one hit is expected.
        assertThat(service.findPaginated("whoami", DateTimeZone.UTC, 1, 10, SortOrder.ASCENDING, "parsed_rule.title", rule -> true)
                .paginatedList()).extracting(SigmaRuleSummary::id).containsExactly(created.id());

        // enable is expected to report the rule as enabled and also move its definition to
        // ENABLED.
        assertThat(service.enable(created.id(), ADMIN).enabled()).isTrue();
        assertThat(definitions.get(definitionId).orElseThrow().state()).isEqualTo(EventDefinition.State.ENABLED);

        // Deleting the rule is expected to remove both the stored rule and its event definition.
        service.delete(created.id());
        assertThat(host.getInstance(DBSigmaRuleService.class).get(created.id())).isEmpty();
        assertThat(definitions.get(definitionId)).isEmpty();
    }

    @Test
    void aSecondRuleWithTheSameTitleAndATooLongSearchWindowAreRejected() throws Exception {
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        // A separate title and id, so this test's rules can't collide with those of the other
        // tests.
        final String source = SigmaTestHost.RULE_SOURCE.replace("Whoami Execution", "Duplicate Title")
                .replace("6e1f0c41-8f5c-4bb0-9d0a-1a2b3c4d5e6f", "0b7a2d3e-1111-4222-8333-444455556666");
        service.create(request(source), ADMIN);

        // The same title under a different id counts as a duplicate.
        assertThatThrownBy(() -> service.create(request(source.replace("0b7a2d3e-1111", "0b7a2d3e-9999")), ADMIN))
                .isInstanceOf(DuplicateRuleException.class);
        // This request repeats a title that is already stored, yet a BadRequestException about the
        // window is expected. So the window is checked before the duplicate title.
        assertThatThrownBy(() -> service.create(request(source).toBuilder().searchWithinMs(Long.MAX_VALUE).build(), ADMIN))
                .isInstanceOf(BadRequestException.class)
                .hasMessageContaining("cannot be greater than max search interval");
    }

    @Test
    void theStatusPeriodicalDisablesARuleWhoseEventDefinitionWasUnscheduled() throws Exception {
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        final String source = SigmaTestHost.RULE_SOURCE.replace("Whoami Execution", "Synced Rule")
                .replace("6e1f0c41-8f5c-4bb0-9d0a-1a2b3c4d5e6f", "7c9d1e2f-2222-4333-8444-555566667777");
        final String id = service.create(request(source), ADMIN).id();
        // The rule is enabled first so that the periodical has a state to change.
        service.enable(id, ADMIN);

        // Unscheduling goes through the event definition handler directly, bypassing the rule
        // service, which leaves the rule still marked enabled until the periodical runs.
        host.getInstance(EventDefinitionHandler.class).unschedule(service.get(id).eventDefinitionId());
        // doRun is called directly, so its effect is visible on the next line.
        host.getInstance(SigmaRuleStatusSyncPeriodical.class).doRun();

        assertThat(service.get(id).enabled()).isFalse();
    }

    @Test
    void aBulkNotificationUpdateLinksTheRuleToTheEventDefinitionItRecreates() throws Exception {
        final SigmaRuleService service = host.getInstance(SigmaRuleService.class);
        final DBEventDefinitionService definitions = host.getInstance(DBEventDefinitionService.class);
        final String source = SigmaTestHost.RULE_SOURCE.replace("Whoami Execution", "Recreated Definition")
                .replace("6e1f0c41-8f5c-4bb0-9d0a-1a2b3c4d5e6f", "3a4b5c6d-3333-4444-8555-666677778888");
        final String id = service.create(request(source), ADMIN).id();
        // Clears the link by saving through the database service, which bypasses the rule service.
        host.getInstance(DBSigmaRuleService.class).save(service.get(id).toBuilder().eventDefinitionId(null).build());

        // A bulk request that carries only the id and no settings still counts as one success.
        assertThat(service.performBulkConfigUpdate(BulkConfigUpdateRequest.builder().ids(List.of(id)).build(), ADMIN).successCount()).isEqualTo(1);

        // After the update the rule points to an event definition that exists again.
        final String linkedId = service.get(id).eventDefinitionId();
        assertThat(linkedId).isNotNull();
        assertThat(definitions.get(linkedId)).isPresent();
    }
}
