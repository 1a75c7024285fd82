/*
 * Declares the common shape of an exportable widget and lets Jackson choose the concrete class
 * from the widget_type property, exposing the widget type, optional orientation and optional
 * position shared by every implementation.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

import org.zennoren.plugins.report.api.ReportLayout;

/**
 * With EXISTING_PROPERTY and visible set, widget_type both selects the subtype and is still bound
 * into that subtype's widgetType value, so the value is not lost after dispatch.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = ExportableWidget.WIDGET_TYPE, visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ExportableSearchWidget.class, name = ExportableSearchWidget.TYPE_NAME),
        @JsonSubTypes.Type(value = SimpleListWidget.class, name = "simple_list_widget")
})
public interface ExportableWidget {

    String WIDGET_TYPE = "widget_type";
    String POSITION = "position";

    @JsonProperty(WIDGET_TYPE)
    String widgetType();

    @JsonProperty("orientation")
    Optional<ReportLayout.Orientation> orientation();

    @JsonProperty(POSITION)
    Optional<PositionalData> position();
}
