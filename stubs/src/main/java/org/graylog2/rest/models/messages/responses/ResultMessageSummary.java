// Stand-in for the host server's REST models: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.messages.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/** A message found by a search: its fields and the index it is stored in. */
public record ResultMessageSummary(@JsonProperty("message") Map<String, Object> message,
                                   @JsonProperty("index") String index,
                                   @JsonProperty("decoration_stats") @com.fasterxml.jackson.annotation.JsonInclude(com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL) @jakarta.annotation.Nullable DecorationStats decorationStats) {
    public ResultMessageSummary(Map<String, Object> message, String index) {
        this(message, index, null);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    /** Copies a summary with other decoration stats. */
    public static final class Builder {
        private final ResultMessageSummary source;
        private DecorationStats decorationStats;

        private Builder(ResultMessageSummary source) {
            this.source = source;
            this.decorationStats = source.decorationStats();
        }

        public Builder decorationStats(DecorationStats decorationStats) {
            this.decorationStats = decorationStats;
            return this;
        }

        public ResultMessageSummary build() {
            return new ResultMessageSummary(source.message(), source.index(), decorationStats);
        }
    }

    /** The highlight ranges are not kept by the stand-in. */
    public static ResultMessageSummary create(Map<String, Object> highlightRanges, Map<String, ?> message, String index) {
        return new ResultMessageSummary(new java.util.LinkedHashMap<>(message), index);
    }
}
