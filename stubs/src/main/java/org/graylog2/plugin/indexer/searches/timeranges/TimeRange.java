// Stand-in for the host server's search model: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.joda.time.DateTime;

/** A time range of a search: from and to as seen at the time of the call. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AbsoluteRange.class, name = AbsoluteRange.ABSOLUTE),
        @JsonSubTypes.Type(value = RelativeRange.class, name = RelativeRange.RELATIVE)
})
public abstract class TimeRange {
    @JsonProperty("type")
    public abstract String type();

    public abstract DateTime getFrom();

    public abstract DateTime getTo();
}
