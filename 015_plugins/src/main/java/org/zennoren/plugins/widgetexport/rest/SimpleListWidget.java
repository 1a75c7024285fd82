package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record SimpleListWidget(@JsonProperty(WIDGET_TYPE) String widgetType, @JsonProperty(RENDER_TYPE) String renderType) implements ExportableWidget {

    public static final String TYPE_NAME = "simple_list_widget";

    public static final String RENDER_TYPE = "render_type";
}
