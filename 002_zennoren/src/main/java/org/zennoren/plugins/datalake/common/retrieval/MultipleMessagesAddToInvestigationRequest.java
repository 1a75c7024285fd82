/*
 * Request body that pairs a multi-message retrieval request with the investigation ids it targets,
 * read from snake_case JSON keys.
 */
package org.zennoren.plugins.datalake.common.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record MultipleMessagesAddToInvestigationRequest(
        @JsonProperty("retrieval_request") MultipleMessagesRetrievalRequest retrievalRequest,
        @JsonProperty("investigation_ids") List<String> investigationIds) {
}
