// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/** A field name and its type in the indices searched. */
public record MappedFieldTypeDTO(@JsonProperty("name") String name, @JsonProperty("type") String type) {
}
