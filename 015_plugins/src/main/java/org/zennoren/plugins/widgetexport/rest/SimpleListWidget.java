/*
 * Deserialization target for a simple list widget export, chosen through ExportableWidget when
 * widget_type equals TYPE_NAME.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportLayout;

public record SimpleListWidget(@JsonProperty(WIDGET_TYPE) String widgetType, @JsonProperty(RENDER_TYPE) String renderType,
                               @JsonProperty("orientation") Optional<ReportLayout.Orientation> orientation,
                               @JsonProperty(POSITION) Optional<PositionalData> position) implements ExportableWidget {

    /**
     * Must match both the name registered in ExportableWidget's subtype list and the literal
     * WidgetRemoteBrowserRendering compares to pick the simple_list_render path.
     */
    public static final String TYPE_NAME = "simple_list_widget";

    public static final String RENDER_TYPE = "render_type";
}
