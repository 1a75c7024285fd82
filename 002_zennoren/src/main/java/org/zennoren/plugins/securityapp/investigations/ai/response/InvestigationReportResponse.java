/*
 * Holds the report text decoded from the JSON key text.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public record InvestigationReportResponse(@JsonProperty("text") String text) {
}
