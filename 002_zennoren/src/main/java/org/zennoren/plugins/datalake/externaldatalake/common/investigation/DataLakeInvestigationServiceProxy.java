/*
 * Turns messages retrieved from an external data lake into evidence logs and sends them to
 * InvestigationService.addEvidence as one bulk request for the given investigations, together with
 * the caller's Subject and SearchUser. Each log keeps only the message id, the message timestamp
 * and the index the message was written to. With no messages, the service is not called and a
 * response with an empty error list is returned.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.investigation;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;
import org.zennoren.plugins.securityapp.investigations.rest.BulkAddEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.indexer.messages.IndexingSuccess;

public class DataLakeInvestigationServiceProxy {

    private final InvestigationService investigationService;

    @Inject
    public DataLakeInvestigationServiceProxy(InvestigationService investigationService) {
        this.investigationService = investigationService;
    }

    public UpdateInvestigationResponse addRetrievedMessagesToInvestigation(List<IndexingSuccess> retrievedMessages,
                                                                           List<String> investigationIds,
                                                                           Subject subject,
                                                                           SearchUser searchUser) {

        // A null list and an empty list take the same path: no request is built, so the
        // investigation service never receives an empty bulk add.
        if (retrievedMessages != null && !retrievedMessages.isEmpty()) {

            final BulkAddEvidenceRequest request = BulkAddEvidenceRequest.builder()
                    .investigationIds(investigationIds)
                    .logs(retrievedMessages.stream().map(msg -> EvidenceLog.builder()
                            .id(msg.message().getId())
                            .timestamp(msg.message().getTimestamp())
                            .index(msg.index())
                            .build()).collect(Collectors.toList())).build();

            return investigationService.addEvidence(request, subject, searchUser);
        }

        return UpdateInvestigationResponse.builder().errors(List.of()).build();
    }

}
