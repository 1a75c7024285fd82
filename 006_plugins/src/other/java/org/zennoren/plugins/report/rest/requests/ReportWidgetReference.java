/*
 * Points at one widget on one dashboard; Jackson builds it through create from dashboard_id and
 * dashboard_widget_id.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@AutoValue
@JsonAutoDetect
public abstract class ReportWidgetReference {

    @JsonProperty
    public abstract String dashboardId();

    @JsonProperty
    public abstract String widgetId();

    /**
     * The JSON field dashboard_widget_id becomes widgetId, and a null id throws
     * NullPointerException.
     */
    @JsonCreator
    public static ReportWidgetReference create(@JsonProperty("dashboard_id") String dashboardId,
                                               @JsonProperty("dashboard_widget_id") String dashboardWidgetId) {
        return new AutoValue_ReportWidgetReference(dashboardId, dashboardWidgetId);
    }
}
