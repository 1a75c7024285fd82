// Stand-in for the host server's entity-list slices: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.resources.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The groups of an entity list sliced by one column. */
public record Slices(@JsonProperty("slices") List<Slice> slices) {
}
