/*
 * Declares a widget's grid position, read by Jackson from the keys dashboard_widget_id, col and
 * row.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetPosition {
    @JsonProperty("dashboard_widget_id")
    public abstract String dashboardWidgetId();

    @JsonProperty("col")
    public abstract int col();

    @JsonProperty("row")
    public abstract int row();

    /**
     * Calls the package-private constructor directly, with no Builder; a missing or null
     * dashboard_widget_id fails there with NullPointerException.
     */
    @JsonCreator
    public static ReportWidgetPosition create(@JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                              @JsonProperty("col") int col,
                                              @JsonProperty("row") int row) {
        return new AutoValue_ReportWidgetPosition(dashboardWidgetId,
                                                  col,
                                                  row);
    }
}
