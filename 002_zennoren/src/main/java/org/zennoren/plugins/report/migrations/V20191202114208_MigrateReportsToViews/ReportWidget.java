/*
 * Declares the two-string widget reference held in a report's widgets list; Jackson builds it
 * through create, and AutoValue_ReportWidget holds the values.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.validation.constraints.NotNull;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidget {
    @JsonProperty
    @NotNull
    public abstract String dashboardWidgetId();

    @JsonProperty
    @NotNull
    public abstract String dashboardId();

    /**
     * Each call returns a fresh Builder with both fields unset.
     */
    public static Builder builder() {
        return new AutoValue_ReportWidget.Builder();
    }

    public abstract Builder toBuilder();

    /**
     * Reads the snake_case keys dashboard_widget_id and dashboard_id; either one missing or null
     * makes the Builder throw NullPointerException.
     */
    @JsonCreator
    public static ReportWidget create(@JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                      @JsonProperty("dashboard_id") String dashboardId) {
        return builder()
                .dashboardWidgetId(dashboardWidgetId)
                .dashboardId(dashboardId)
                .build();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder dashboardWidgetId(String dashboardWidgetId);

        public abstract Builder dashboardId(String dashboardId);

        public abstract ReportWidget build();
    }
}
