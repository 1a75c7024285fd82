// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;

/**
 * A range shifted by an offset from the range of the query or search type it names. It has no
 * bounds of its own until the host resolves it against that range.
 */
public class OffsetRange extends TimeRange {
    public static final String OFFSET = "offset";

    private final String source;
    private final String id;
    private final String offset;

    private OffsetRange(String source, String id, String offset) {
        this.source = source;
        this.id = id;
        this.offset = offset;
    }

    @JsonCreator
    public static OffsetRange create(@JsonProperty("source") String source, @JsonProperty("id") String id, @JsonProperty("offset") String offset) {
        return new OffsetRange(source, id, offset);
    }

    @Override
    public String type() {
        return OFFSET;
    }

    @JsonProperty("source")
    public String source() {
        return source;
    }

    @JsonProperty("id")
    public String id() {
        return id;
    }

    @JsonProperty("offset")
    public String offset() {
        return offset;
    }

    @Override
    public DateTime getFrom() {
        throw new UnsupportedOperationException("An offset range has bounds only when resolved against the range of " + source + " " + id);
    }

    @Override
    public DateTime getTo() {
        throw new UnsupportedOperationException("An offset range has bounds only when resolved against the range of " + source + " " + id);
    }
}
