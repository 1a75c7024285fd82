// Stand-in for the host server's search model: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Objects;

/** The last N seconds before now. */
public class RelativeRange extends TimeRange {
    public static final String RELATIVE = "relative";

    private final int range;

    private RelativeRange(int range) {
        this.range = range;
    }

    @JsonCreator
    public static RelativeRange create(@JsonProperty("range") int range) {
        return new RelativeRange(range);
    }

    @Override
    @JsonProperty("type")
    public String type() {
        return RELATIVE;
    }

    /** Range 0: all time, from the epoch up to now. */
    public static RelativeRange allTime() {
        return new RelativeRange(0);
    }

    @JsonProperty("range")
    public int getRange() {
        return range;
    }

    @Override
    public DateTime getFrom() {
        return range == 0 ? new DateTime(0L, DateTimeZone.UTC) : getTo().minusSeconds(range);
    }

    @Override
    public DateTime getTo() {
        return DateTime.now(DateTimeZone.UTC);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelativeRange other && range == other.range;
    }

    @Override
    public int hashCode() {
        return Objects.hash(range);
    }
}
