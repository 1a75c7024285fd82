// Stand-in for the host server's entity-list slice: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;
import java.util.Map;

/** One group of an entity list sliced by a column: its value, display title, size and extra attributes. */
public record Slice(@JsonProperty("value") String value,
                    @JsonProperty("title") @Nullable String title,
                    @JsonProperty("count") Integer count,
                    @JsonProperty("meta") Map<String, Object> meta) {

    public Slice(String value, @Nullable String title, Integer count) {
        this(value, title, count, Map.of());
    }

    public Slice(String value, Integer count, Map<String, Object> meta) {
        this(value, null, count, meta);
    }
}
