/*
 * Periodically aligns each stored Sigma rule's enabled flag with the state of the event definition
 * it references. doRun first reads all rules into a list and closes the database stream, then
 * looks up each rule's definition in turn and saves only the rules whose flag differs, stamping a
 * fresh UTC updatedAt. The remaining overrides tell the periodical framework to run it repeatedly
 * on the leader, starting 30 seconds after startup, as a daemon that stops on graceful shutdown.
 */
package org.zennoren.plugins.securityapp.sigma;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.graylog2.plugin.periodical.Periodical;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;

/**
 * Keeps the enabled flag of each Sigma rule in step with its event definition, which can also be
 * enabled or disabled from the event definitions: a rule is enabled exactly when its definition is
 * scheduled. A rule whose definition is gone is disabled. Runs on the leader node once a minute.
 */
public class SigmaRuleStatusSyncPeriodical extends Periodical {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleStatusSyncPeriodical.class);

    private final DBSigmaRuleService dbSigmaRuleService;
    private final DBEventDefinitionService dbEventDefinitionService;

    @Inject
    public SigmaRuleStatusSyncPeriodical(DBSigmaRuleService dbSigmaRuleService, DBEventDefinitionService dbEventDefinitionService) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbEventDefinitionService = dbEventDefinitionService;
    }

    @Override
    public void doRun() {
        final List<SigmaRuleDto> rules;
        // Collecting into a list before the loop closes the cursor first, so the saves in the loop
        // are not made while a stream over the rules is still open.
        try (Stream<SigmaRuleDto> stream = dbSigmaRuleService.streamAll()) {
            rules = stream.toList();
        }
        for (SigmaRuleDto rule : rules) {
            final Optional<EventDefinitionDto> definition = dbEventDefinitionService.get(rule.eventDefinitionId());
            // Only the ENABLED state counts as scheduled; every other state, like an empty lookup,
            // gives false.
            final boolean scheduled = definition.map(d -> d.state() == EventDefinition.State.ENABLED).orElse(false);
            // Skipping rules whose flags already agree leaves their updatedAt untouched, so a run
            // with nothing to change writes nothing.
            if (scheduled != rule.enabled()) {
                LOG.debug("Setting Sigma rule [{}/{}] enabled={} to match its event definition.", rule.title(), rule.id(), scheduled);
                dbSigmaRuleService.save(rule.toBuilder().enabled(scheduled).updatedAt(DateTime.now(DateTimeZone.UTC)).build());
            }
        }
    }

    @Override
    public boolean runsForever() {
        // False makes the framework call doRun again every period instead of once.
        return false;
    }

    @Override
    public boolean stopOnGracefulShutdown() {
        return true;
    }

    @Override
    public boolean masterOnly() {
        return true;
    }

    @Override
    public boolean startOnThisNode() {
        return true;
    }

    @Override
    public boolean isDaemon() {
        return true;
    }

    @Override
    public int getInitialDelaySeconds() {
        return 30;
    }

    @Override
    public int getPeriodSeconds() {
        return 60;
    }

    @Override
    protected Logger getLogger() {
        return LOG;
    }
}
