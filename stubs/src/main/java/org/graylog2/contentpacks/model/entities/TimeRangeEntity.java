// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

import java.util.Map;

/** A time range as a content pack carries it; written as the time range itself. */
public final class TimeRangeEntity {
    private final TimeRange timeRange;

    private TimeRangeEntity(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static TimeRangeEntity of(TimeRange timeRange) {
        return new TimeRangeEntity(timeRange);
    }

    @JsonValue
    public TimeRange timeRange() {
        return timeRange;
    }

    public TimeRange convert(Map<String, ValueReference> parameters) {
        return timeRange;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeRangeEntity other && timeRange.equals(other.timeRange);
    }

    @Override
    public int hashCode() {
        return timeRange.hashCode();
    }
}
