/*
 * Turns investigations into metric documents and writes them to the metrics index. Snapshot
 * metrics go to recordMetric with no investigation, while a status change to closed records close
 * and time-to-resolve actions for that investigation. recordMetric drops metrics whose name the
 * investigation store already reports as recorded, resolves the assignee id to a user or team
 * name, indexes the batch, and marks names recorded only when indexing reports no errors.
 * getEarliestEvidenceDate reads attached logs and events from the evidence index to find the
 * oldest timestamp.
 */
package org.zennoren.plugins.securityapp.investigations.metrics;

import com.google.api.client.util.Strings;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexService;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvestigationMetricsService {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationMetricsService.class);

    private final SecurityAppMetricsIndexService metricsIndexService;
    /**
     * Read side for evidence: log messages and events looked up by the ids an investigation holds.
     */
    private final InvestigationIndexService evidenceIndexService;
    private final UserService userService;
    private final TeamsService teamsService;
    /**
     * Per-investigation bookkeeping of metric names, which recordMetric consults to skip metrics
     * and marks after a successful index.
     */
    private final DBInvestigationService dbInvestigationService;

    @Inject
    public InvestigationMetricsService(SecurityAppMetricsIndexService metricsIndexService, InvestigationIndexService evidenceIndexService,
                                       UserService userService, TeamsService teamsService, DBInvestigationService dbInvestigationService) {
        this.metricsIndexService = metricsIndexService;
        this.evidenceIndexService = evidenceIndexService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.dbInvestigationService = dbInvestigationService;
    }

    /**
     * No investigation is passed, so these snapshot metrics skip the recorded-name filter and are
     * never marked recorded; each call indexes all of them again.
     */
    public void handleSnapshotMetrics(Stream<InvestigationListItem> investigations) {
        recordMetric(null, investigations.map(SnapshotMetric::new).collect(Collectors.toSet()));
    }

    public void recordActionMetricForStatusChange(InvestigationListItem oldInvestigation, InvestigationListItem newInvestigation) {
        // Objects.equals compares raw strings null-safely, so a case-only change such as "Closed"
        // to "closed" still counts as a change; if close was already recorded for this
        // investigation, recordMetric filters it out.
        if (!Objects.equals(oldInvestigation.status(), newInvestigation.status())) {
            if (newInvestigation.status() == null) {
                // status was removed
                return;
            }

            // Only a transition into closed, in any letter case, records metrics; every other new
            // status records nothing.
            if (newInvestigation.status().toLowerCase(Locale.ENGLISH).equals("closed")) {
                recordMetric(newInvestigation, Set.of(
                        new CloseAction(newInvestigation),
                        new TimeToResolveAction(newInvestigation)
                ));
            }
        }
    }

    /**
     * Every metric passed must be an InvestigationMetric, because each is cast before indexing. A
     * null investigation disables both the recorded-name filter and the marking step.
     */
    public void recordMetric(InvestigationListItem investigation, Set<SecurityAppMetric> metrics) {
        Set<SecurityAppMetric> filteredMetrics = new HashSet<>(metrics);
        if (investigation != null) {
            filteredMetrics = metrics.stream()
                    .filter(m -> !dbInvestigationService.isMetricRecorded(investigation.id(), m.metricName()))
                    .collect(Collectors.toSet());
        }
        // All remaining metrics go to the index in a single call, after addUserNames fills in
        // assignee names.
        final var results = metricsIndexService.indexInvestigationsMetrics(filteredMetrics.stream()
                .map(m -> addUserNames((InvestigationMetric)m))
                .collect(Collectors.toSet()));
        // On any indexing error nothing is marked recorded, so a later call for the same
        // investigation tries these metrics again.
        if (!results.errors().isEmpty()) {
            LOG.warn("Errors indexing investigation metrics: " + results.errors().stream()
                    .map(e -> e.error().errorMessage()).toList());
        } else if (investigation != null) {
            // Marks every name in the original set, including those filtered out above because
            // they were already recorded.
            metrics.forEach(m -> dbInvestigationService.addMetricRecorded(investigation.id(), m.metricName()));
        }
    }

    /**
     * Returns the oldest timestamp across the investigation's evidence logs and events, or empty
     * when neither lookup yields one.
     */
    @VisibleForTesting
    Optional<DateTime> getEarliestEvidenceDate(Investigation investigation) {
        // Sorting ascending and taking the first gives the minimum log timestamp, or empty if no
        // messages come back.
        final var earliestLog = evidenceIndexService.getLogMessagesByIds(investigation.logs().stream()
                        .map(EvidenceLog::id)
                        .collect(Collectors.toSet()))
                .stream()
                .map(m -> m.getMessage().getTimestamp())
                .sorted()
                .findFirst();

        final var earliestEvent = evidenceIndexService.getEventsByIds(investigation.events()).stream()
                .map(EventDto::eventTimestamp)
                .sorted()
                .findFirst();

        // Merges the two minimums: a log at 09:00 and an event at 08:30 give the event; on a tie
        // the log is kept because isBefore is strict; if only one side is present, that side is
        // used.
        Optional<DateTime> earliest = earliestLog;
        if (earliest.isPresent()) {
            if (earliestEvent.isPresent() && earliestEvent.get().isBefore(earliest.get())) {
                earliest = earliestEvent;
            }
        } else {
            earliest = earliestEvent;
        }
        return earliest;
    }

    /**
     * Resolves the stored assignee id: a matching user gives its name and an id of "user:<id>",
     * otherwise a matching team gives "team:<id>", otherwise the metric is returned unchanged.
     * Users are tried first, so an id found in both resolves as a user. The metric itself is
     * changed and returned, not copied; for example, assignee "abc" naming a team called SOC ends
     * up with assigned_to SOC and assigned_to_id team:abc.
     */
    private InvestigationMetric addUserNames(InvestigationMetric metric) {
        // A null or empty assignee skips both lookups.
        return Optional.ofNullable(metric.getAssignedTo())
                .filter(assignedTo -> !Strings.isNullOrEmpty(assignedTo))
                .map(assignedTo -> {
                    User user = userService.loadById(metric.getAssignedTo());
                    if (user != null) {
                        return metric.setAssignedTo(user.getName(), "user:" + metric.getAssignedTo());
                    }

                    Optional<TeamDTO> team = teamsService.get(metric.getAssignedTo());
                    if (team.isPresent()) {
                        return metric.setAssignedTo(team.get().name(), "team:" + metric.getAssignedTo());
                    }

                    return metric;
                })
                .orElse(metric);
    }
}
