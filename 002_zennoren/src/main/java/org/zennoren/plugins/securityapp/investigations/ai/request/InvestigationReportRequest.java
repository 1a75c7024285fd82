/*
 * Groups the log entries and event entries sent as one report request; toString joins every log's
 * text, then every event's text, one per line.
 */
package org.zennoren.plugins.securityapp.investigations.ai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record InvestigationReportRequest(
        @JsonProperty("logs") List<LogEntry> logs,
        @JsonProperty("events") List<EventEntry> events
) {
    @Deprecated
    @Override
    public String toString() {
        return String.join("\n", logs.stream().map(LogEntry::toString).toList()) + "\n" + String.join("\n", events.stream().map(EventEntry::toString).toList());
    }
}
