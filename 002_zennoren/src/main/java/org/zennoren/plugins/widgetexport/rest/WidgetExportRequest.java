package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

/** The export call's body: the widget to export and, for widgets that bring their values, those values. */
public record WidgetExportRequest(@JsonProperty("widget") @NotNull ExportableWidget widget,
                                  @JsonProperty("data") @Nullable JsonNode data) {
}
