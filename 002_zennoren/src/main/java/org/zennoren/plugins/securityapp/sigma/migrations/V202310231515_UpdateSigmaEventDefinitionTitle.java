/*
 * For each stored rule, this looks up the event definition named by the rule's eventDefinitionId.
 * When that definition exists and lacks the prefix, it saves a copy whose title is
 * SIGMA_TITLE_PREFIX followed by the parsed rule's title. A rule whose definition cannot be found
 * is skipped.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.graylog2.migrations.Migration;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.securityapp.sigma.SigmaEventDefinitionDtoFactory;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;

/**
 * Gives the event definitions of stored Sigma rules the title that new ones get: the rule title
 * after SIGMA_TITLE_PREFIX. Definitions that already carry the prefix stay as they are.
 */
public class V202310231515_UpdateSigmaEventDefinitionTitle extends Migration {
    private final DBSigmaRuleService dbSigmaRuleService;
    private final DBEventDefinitionService dbEventDefinitionService;

    @Inject
    public V202310231515_UpdateSigmaEventDefinitionTitle(DBSigmaRuleService dbSigmaRuleService,
                                                         DBEventDefinitionService dbEventDefinitionService) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbEventDefinitionService = dbEventDefinitionService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-10-23T15:15:00Z");
    }

    @Override
    public void upgrade() {
        final List<SigmaRuleDto> rules;
        // The rules are collected and the stream is closed before any event definition is saved.
        try (Stream<SigmaRuleDto> stream = dbSigmaRuleService.streamAll()) {
            rules = stream.toList();
        }
        for (SigmaRuleDto rule : rules) {
            // An empty result from get skips the rule; the new title uses the parsed rule's title,
            // so a rule titled X gets SIGMA_TITLE_PREFIX + X whatever the definition was called
            // before.
            dbEventDefinitionService.get(rule.eventDefinitionId())
                    .filter(definition -> !definition.title().startsWith(SigmaEventDefinitionDtoFactory.SIGMA_TITLE_PREFIX))
                    .ifPresent(definition -> dbEventDefinitionService.save(definition.toBuilder()
                            .title(SigmaEventDefinitionDtoFactory.SIGMA_TITLE_PREFIX + rule.parsedRule().title())
                            .build()));
        }
    }
}
