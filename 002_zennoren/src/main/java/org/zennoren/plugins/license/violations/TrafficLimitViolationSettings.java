package org.zennoren.plugins.license.violations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Who is mailed about traffic limit violations and traffic thresholds. Kept in cluster config.
 */
public record TrafficLimitViolationSettings(@JsonProperty("email_recipients") List<String> emailRecipients) {
    @JsonCreator
    public TrafficLimitViolationSettings(@JsonProperty("email_recipients") List<String> emailRecipients) {
        this.emailRecipients = emailRecipients == null ? List.of() : List.copyOf(emailRecipients);
    }

    public static TrafficLimitViolationSettings defaults() {
        return new TrafficLimitViolationSettings(List.of());
    }
}
