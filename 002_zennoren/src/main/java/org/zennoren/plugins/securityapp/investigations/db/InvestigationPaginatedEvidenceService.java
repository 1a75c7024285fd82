/*
 * Builds one page of an investigation's evidence, either security events or logs, for REST
 * responses. Each method first counts all evidence of that kind, then fetches only the identifiers
 * for the requested page from the investigation store. It resolves those identifiers through the
 * event or index service and wraps the result with pagination info that combines the overall total
 * with the size of the returned page. Logs that can no longer be found in the index still take a
 * slot on the page as a placeholder.
 */
package org.zennoren.plugins.securityapp.investigations.db;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.model.DBInvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.rest.PaginatedEvidenceResponse;
import org.graylog2.database.PaginatedList;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

public class InvestigationPaginatedEvidenceService {
    private final DBInvestigationService dbInvestigationService;
    private final SecurityEventService securityEventService;
    private final InvestigationIndexService investigationIndexService;

    @Inject
    public InvestigationPaginatedEvidenceService(DBInvestigationService dbInvestigationService,
                                                 SecurityEventService securityEventService,
                                                 InvestigationIndexService investigationIndexService) {
        this.dbInvestigationService = dbInvestigationService;
        this.securityEventService = securityEventService;
        this.investigationIndexService = investigationIndexService;
    }

    public PaginatedEvidenceResponse<SecurityEventResponse> getSecurityEventsPage(String investigationId,
                                                                                           int page, int perPage,
                                                                                           Subject subject) {
        // The total counts all stored event evidence, not only this page, so the response reports
        // the whole count.
        final int total = dbInvestigationService.countEvidence(investigationId, "events");

        // page is 1-based: page 3 with perPage 20 gives offset 40 and at most 20 ids.
        List<String> pageOfEventIds = dbInvestigationService.getPageOfEvidence(investigationId, "events",
                (page - 1) * perPage, perPage);

        // An empty page skips the event service call and returns an empty list.
        final List<SecurityEventResponse> securityEvents = pageOfEventIds.isEmpty()
                ? List.of()
                : securityEventService.getSecurityEventsWithPlaceholdersForMissingOnes(pageOfEventIds, subject);

        // The count passed here is the size of the resolved list, which may be below perPage on
        // the last page.
        return new PaginatedEvidenceResponse<>(securityEvents,
                PaginatedList.PaginationInfo.create(total, securityEvents.size(), page, perPage));
    }

    public PaginatedEvidenceResponse<ResultMessageSummary> getLogsPage(String investigationId, int page, int perPage,
                                                                                Subject subject) {

        final int total = dbInvestigationService.countEvidence(investigationId, "logs");

        final List<EvidenceLog> pageOfLogsIds = dbInvestigationService.getPageOfLogs(investigationId,
                (page - 1) * perPage, perPage);

        // The loop below pairs results with stored logs by position, so this call must return one
        // Optional per EvidenceLog, in the same order. A shorter list would throw
        // IndexOutOfBoundsException at resultMessages.get(i).
        final List<Optional<ResultMessage>> resultMessages =
                investigationIndexService.getLogsForEvidence(pageOfLogsIds);

        List<ResultMessageSummary> logMessages = new ArrayList<>();
        for (int i = 0; i < pageOfLogsIds.size(); i++) {
            Optional<ResultMessage> resultMessageOpt = resultMessages.get(i);
            if (resultMessageOpt.isPresent()) {
                ResultMessage resultMessage = resultMessageOpt.get();
                logMessages.add(ResultMessageSummary.create(null,
                        resultMessage.getMessage().getFields(),
                        resultMessage.getIndex()));
            } else {
                // A log missing from the index is kept as a summary holding only its stored _id
                // and index name, so the page still lists every stored log.
                EvidenceLog evidenceLog = pageOfLogsIds.get(i);
                logMessages.add(ResultMessageSummary.create(null,
                        Map.of("_id", evidenceLog.id()),
                        evidenceLog.index()));
            }
        }

        return new PaginatedEvidenceResponse<>(logMessages, PaginatedList.PaginationInfo.create(total, logMessages.size(), page, perPage));
    }
}
