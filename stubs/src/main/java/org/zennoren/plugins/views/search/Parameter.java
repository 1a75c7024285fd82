// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** A parameter a search declares ($name$ in its queries), and the value bound to it. */
public record Parameter(@JsonProperty("name") String name,
                        @JsonProperty("title") String title,
                        @JsonProperty("description") String description,
                        @JsonProperty("data_type") String dataType,
                        @JsonProperty("optional") boolean optional) {

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = ValueBinding.class, name = ValueBinding.NAME)})
    public interface Binding {
    }

    /** A fixed value. */
    public record ValueBinding(@JsonProperty("value") Object value) implements Binding {
        public static final String NAME = "value";
    }
}
