/*
 * Common contract for a search window in milliseconds and a rule list; constants keep
 * implementations' JSON names identical.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public interface CorrelationConfig {
    String FIELD_RULES = "rules";
    String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    long searchWithinMs();
    @JsonProperty(FIELD_RULES)
    List<CorrelationRule> rules();
}
