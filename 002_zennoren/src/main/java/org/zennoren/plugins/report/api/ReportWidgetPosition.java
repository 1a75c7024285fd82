/*
 * Immutable grid placement of one report widget by column and row. It is tied to a ReportWidget
 * through dashboardWidgetId and is read and written as JSON under the same three names.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetPosition {

    @JsonProperty("dashboard_widget_id")
    public abstract String dashboardWidgetId();

    /**
     * Primitive, so under Jackson's default settings a col or row missing from JSON becomes 0.
     */
    @JsonProperty("col")
    public abstract int col();

    @JsonProperty("row")
    public abstract int row();

    @JsonCreator
    public static ReportWidgetPosition create(@JsonProperty("dashboard_widget_id") final String dashboardWidgetId,
                                              @JsonProperty("col") final int col,
                                              @JsonProperty("row") final int row) {
        return new AutoValue_ReportWidgetPosition(dashboardWidgetId, col, row);
    }
}
