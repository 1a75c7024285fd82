/*
 * Answers threat chain questions about stored events: whether an event's sigma rule belongs to any
 * chain, which chain it has progressed furthest in and which of that chain's rules were seen, and
 * which recent events match a chain's rules. Chain membership comes from the lookup service and
 * seen state from the state manager. Rule names come from the sigma rule store and events from the
 * events search. None of these methods records a sighting.
 */
package org.zennoren.plugins.securityapp.threatcampaign;

import com.github.joschi.jadconfig.util.Duration;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.WordUtils;
import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.RuleIdName;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreatChainService {

    private static final Logger LOG = LoggerFactory.getLogger(ThreatChainService.class);
    private final Duration expirationInterval;

    private final int maxAssociatedEvents;

    private final EventsSearchService eventsSearchService;

    private final ThreatChainStateManager stateManager;
    private final DBSigmaRuleService dbSigmaRuleService;
    private final ThreatLookupService lookupService;

    @Inject
    public ThreatChainService(
            EventsSearchService eventsSearchService, ThreatChainStateManager stateManager,
            DBSigmaRuleService dbSigmaRuleService, ThreatLookupService lookupService,
            @Named("threat_campaign_expiration_interval") Duration expirationInterval,
            @Named("threat_campaign_max_associated_events") int maxAssociatedEvents) {
        this.eventsSearchService = eventsSearchService;
        this.stateManager = stateManager;
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.lookupService = lookupService;
        this.expirationInterval = expirationInterval;
        this.maxAssociatedEvents = maxAssociatedEvents;
    }

    /**
     * Maps each event ID to its membership flag; two events with the same ID make Collectors.toMap
     * throw IllegalStateException.
     */
    public Map<String, Boolean> getEventsWithThreatChains(Set<EventDto> events) {
        return events.stream().collect(Collectors.toMap(EventDto::id, this::eventPartOfDetectionChain));
    }

    /**
     * True only when the event has a sigma_rule_id field and the lookup tables list at least one
     * chain for it; whether any rule was seen is not considered.
     */
    public boolean eventPartOfDetectionChain(EventDto event) {
        if (event.fields().containsKey("sigma_rule_id")) {
            final String sigmaRuleId = event.fields().get("sigma_rule_id");
            return stateManager.rulePartOfChain(sigmaRuleId);
        }
        return false;
    }

    /**
     * Finds the event by ID over all time, then reports the chain its rule is proportionally
     * furthest along in. Throws NotFoundException if no event matches and ThreatStateException if
     * the event has no sigma_rule_id.
     */
    public DetectionChainSummary getSummary(String eventId, Subject subject) throws NotFoundException, ThreatStateException {
        final EventDto event = eventsSearchService.search(
                        EventsSearchParameters.builder()
                                .timerange(RelativeRange.allTime())
                                .query("id:" + eventId)
                                .build(),
                        subject)
                .events()
                .stream()
                .map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new NotFoundException(StringUtils.f("Unable to find event with ID '%s'.", eventId)));

        if (!event.fields().containsKey("sigma_rule_id")) {
            throw new ThreatStateException("Threat chains are not supported on non-sigma event definitions.");
        }

        final String sigmaRuleId = event.fields().get("sigma_rule_id");

        final Optional<ThreatChainState> ruleState = stateManager.getMaxSeenChainForRule(sigmaRuleId);
        // If the rule is in no chain, or the lookups are missing, the reply has only the false
        // flag, because the null fields are dropped in JSON.
        if (ruleState.isEmpty()) {
            return new DetectionChainSummary(false, null, null, null);
        }
        final ThreatChainState chainState = ruleState.get();

        final Map<String, RuleIdName> ruleIdNameMap;
        // Try-with-resources closes the stream. On a duplicate rule ID the merge function keeps
        // the first mapping, so toMap does not throw.
        try (Stream<RuleIdName> ruleIdNameStream = dbSigmaRuleService.streamAllByRuleIds(new HashSet<>(chainState.allRules()))) {
            ruleIdNameMap = ruleIdNameStream.collect(
                    Collectors.toMap(RuleIdName::ruleId, Function.identity(), (existing, replacement) -> existing)
            );
        }

        // Missing names are only logged; those rules still appear below with a placeholder title.
        if (!ruleIdNameMap.keySet().containsAll(chainState.allRules())) {
            LOG.warn("Some rules from the state are missing in the ruleIdNameMap.");
        }

        // The title comes from the chain ID, e.g. credential_access becomes Credential Access.
        // Rules are sorted seen first, because the reversed Boolean order puts true before false,
        // then by title alphabetically.
        return new DetectionChainSummary(
                true,
                chainState.chainId(),
                WordUtils.capitalizeFully(chainState.chainId().replace("_", " ")),
                chainState.allRules().stream()
                        .map(r -> {
                            // A rule without a stored name gets a fallback entry whose title reads
                            // Rule ID: <id> (Name not found).
                            RuleIdName rule = ruleIdNameMap.getOrDefault(r, new RuleIdName(null, r, StringUtils.f("Rule ID: %s (Name not found)", r)));
                            return new DetectionChainSummary.Rule(r, rule.ruleTitle(), rule.dbId(), chainState.rulesSeen().contains(r));
                        })
                        .sorted(Comparator.comparing(DetectionChainSummary.Rule::seen).reversed()
                                .thenComparing(DetectionChainSummary.Rule::title))
                        .toList()
        );
    }

    /**
     * Returns the IDs of the newest events that any of the chain's rules raised within the
     * expiration interval, at most maxAssociatedEvents on one page. An unknown chain returns an
     * empty list without searching.
     */
    public List<String> getEventsForThreatChain(String chainId, Subject subject) {
        final Set<String> rules = lookupService.lookupRulesForChain(chainId);
        if (rules.isEmpty()) {
            return List.of();
        }

        // Rules {a, b} give fields.sigma_rule_id:a OR fields.sigma_rule_id:b, in the set's
        // iteration order.
        String query = rules
                .stream()
                .map(id -> "fields.sigma_rule_id:" + id)
                .collect(Collectors.joining(" OR "));
        // The range covers the last expirationInterval seconds; Math.toIntExact throws
        // ArithmeticException if that exceeds the int range.
        EventsSearchParameters parameters = EventsSearchParameters.builder()
                .timerange(RelativeRange.create(Math.toIntExact(expirationInterval.toSeconds())))
                .perPage(maxAssociatedEvents)
                .page(1)
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .query(query)
                .build();

        EventsSearchResult result = eventsSearchService.search(parameters, subject);
        return result.events().stream().map(e -> e.event().id()).toList();
    }
}
