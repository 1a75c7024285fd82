package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.model.EvidenceLog;

/**
 * Events and log messages similar to a given piece of evidence. Each entry names the fields on
 * which it matched.
 */
@AutoValue
@JsonAutoDetect
public abstract class SimilarEvidenceResponse {

    @JsonProperty("events")
    public abstract List<SimilarEvent> events();

    @JsonProperty("logs")
    public abstract List<SimilarMessage> logs();

    public static SimilarEvidenceResponse create(List<SimilarEvent> events, List<SimilarMessage> logs) {
        return new AutoValue_SimilarEvidenceResponse(events, logs);
    }

    /**
     * A similar event, with the names of the fields it shares with the evidence.
     */
    public record SimilarEvent(
            @JsonProperty("event") EventDto event,
            @JsonProperty("matching_fields") Set<String> matchingFields) {
    }

    /**
     * A similar log message, with the names of the fields it shares with the evidence.
     */
    public record SimilarMessage(
            @JsonProperty("message") EvidenceLog message,
            @JsonProperty("matching_fields") Set<String> matchingFields) {
    }
}
