// Stand-in for the host server's search model: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;

import java.util.Objects;

public class AbsoluteRange extends TimeRange {
    public static final String ABSOLUTE = "absolute";

    private final DateTime from;
    private final DateTime to;

    private AbsoluteRange(DateTime from, DateTime to) {
        this.from = from;
        this.to = to;
    }

    @JsonCreator
    public static AbsoluteRange create(@JsonProperty("from") DateTime from, @JsonProperty("to") DateTime to) {
        return new AbsoluteRange(from, to);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private DateTime from;
        private DateTime to;

        public Builder from(DateTime from) {
            this.from = from;
            return this;
        }

        public Builder to(DateTime to) {
            this.to = to;
            return this;
        }

        /**
         * This stub builds a range with null bounds when from or to was not set, unlike the host's
         * generated builder, which throws.
         */
        public AbsoluteRange build() {
            return new AbsoluteRange(from, to);
        }
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return ABSOLUTE;
    }

    @Override
    @JsonProperty("from")
    public DateTime getFrom() {
        return from;
    }

    @Override
    @JsonProperty("to")
    public DateTime getTo() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AbsoluteRange other && Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }

    @Override
    public String toString() {
        return "AbsoluteRange{from=" + from + ", to=" + to + "}";
    }
}
