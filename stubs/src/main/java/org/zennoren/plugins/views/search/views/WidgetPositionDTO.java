// Stand-in for the host server's views and search model: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.views.search.views;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Where a widget sits on a dashboard page. */
public record WidgetPositionDTO(@JsonProperty("col") int col,
                                @JsonProperty("row") int row,
                                @JsonProperty("height") int height,
                                @JsonProperty("width") int width) {
}
