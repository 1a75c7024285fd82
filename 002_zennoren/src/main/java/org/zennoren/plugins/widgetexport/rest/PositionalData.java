package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Where the widget sat on its page, so the export keeps its size. */
public record PositionalData(@JsonProperty("col") int col,
                             @JsonProperty("row") int row,
                             @JsonProperty("height") int height,
                             @JsonProperty("width") int width) {
}
