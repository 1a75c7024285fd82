/*
 * Polymorphic base for widget export requests: Jackson reads widget_type and builds either an
 * ExportableSearchWidget or a SimpleListWidget from the rest of the object.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * EXISTING_PROPERTY with visible true keeps the type id bound to widgetType, and on output no
 * extra type field is written beyond what widgetType() supplies.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = ExportableWidget.WIDGET_TYPE, visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = ExportableSearchWidget.class, name = ExportableSearchWidget.TYPE_NAME),
        @JsonSubTypes.Type(value = SimpleListWidget.class, name = SimpleListWidget.TYPE_NAME)
})
public interface ExportableWidget {

    String WIDGET_TYPE = "widget_type";

    @JsonProperty(WIDGET_TYPE)
    String widgetType();
}
