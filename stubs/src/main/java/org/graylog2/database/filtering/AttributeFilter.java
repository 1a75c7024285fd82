// Stand-in for the host server's entity-list attribute filter: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.filtering;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** A field and the values it may take; as query strings "field:value", one per value. */
public record AttributeFilter(@JsonProperty("field") String field, @JsonProperty("value") List<String> value) {

    @JsonCreator
    public static AttributeFilter create(@JsonProperty("field") String field, @JsonProperty("value") List<String> value) {
        return new AttributeFilter(field, value);
    }

    public List<String> toQueryStrings() {
        return value.stream().map(v -> field + ":" + v).toList();
    }
}
