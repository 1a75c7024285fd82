/*
 * Builds paginated security event summaries that carry a flag for whether each event belongs to a
 * detection chain, with the chain checks themselves delegated to ThreatChainService.
 * createPaginated gathers the page's events, asks the service once for a map from event id to
 * flag, then builds one summary per security event and rewraps them with the input page's
 * pagination numbers. The two partOfDetectionChain overloads pass a single event or a set of
 * events straight to the service.
 */
package org.zennoren.plugins.securityapp.events.rest;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.threatcampaign.ThreatChainService;
import org.graylog2.database.PaginatedList;

/**
 * Turns pages of security events into summaries that carry the part_of_detection_chain flag.
 */
public class ThreatChainResponseService {
    private final ThreatChainService threatChainService;

    @Inject
    public ThreatChainResponseService(ThreatChainService threatChainService) {
        this.threatChainService = threatChainService;
    }

    /**
     * Copies the stored security event's fields into the summary and appends the chain flag as the
     * last value.
     */
    private SecurityEventSummary create(SecurityEvent securityEvent, Boolean partOfThreatChain) {
        return new SecurityEventSummary(securityEvent.id(), securityEvent.eventId(), securityEvent.event(),
                securityEvent.status(), securityEvent.openedAt(), securityEvent.closedAt(), securityEvent.updatedAt(),
                securityEvent.owner(), securityEvent.notes(), securityEvent.recordedMetrics(), partOfThreatChain);
    }

    public PaginatedList<SecurityEventSummary> createPaginated(PaginatedList<SecurityEvent> paginatedList) {

        // Collects the page's events, so the whole page needs one detection-chain lookup call.
        var pageEvents = paginatedList.delegate().stream()
                .map(SecurityEvent::event)
                .collect(Collectors.toSet());
        var eventsWithDetectionChains = threatChainService.getEventsWithThreatChains(pageEvents);

        // An event missing from the lookup result counts as not part of a detection chain. Page
        // order is kept.
        List<SecurityEventSummary> summaryList = paginatedList.delegate().stream()
                .map(e -> create(e, eventsWithDetectionChains.getOrDefault(e.event().id(), false)))
                .collect(Collectors.toList());

        // Total, page and per-page come from the input page unchanged; a missing grand total
        // becomes 0.
        return new PaginatedList<>(summaryList, paginatedList.pagination().total(), paginatedList.pagination().page(),
                paginatedList.pagination().perPage(), paginatedList.grandTotal().orElse(0L));
    }

    public boolean partOfDetectionChain(EventDto event) {
        return this.threatChainService.eventPartOfDetectionChain(event);
    }

    /**
     * Returns the same kind of map that createPaginated reads, looked up there by each event's id.
     */
    public Map<String, Boolean> partOfDetectionChain(Set<EventDto> pageEvents) {
        return this.threatChainService.getEventsWithThreatChains(pageEvents);
    }
}
