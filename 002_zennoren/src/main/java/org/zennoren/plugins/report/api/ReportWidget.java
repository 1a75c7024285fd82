package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.validation.constraints.NotNull;

/**
 * Links one widget to the dashboard that contains it. Both ids are required.
 */
@JsonAutoDetect
@AutoValue
public abstract class ReportWidget {

    @JsonProperty
    @NotNull
    public abstract String dashboardWidgetId();

    @JsonProperty
    @NotNull
    public abstract String dashboardId();

    public static Builder builder() {
        return new AutoValue_ReportWidget.Builder();
    }

    public abstract Builder toBuilder();

    /**
     * Jackson reads the snake_case names dashboard_widget_id and dashboard_id.
     */
    @JsonCreator
    public static ReportWidget create(@JsonProperty("dashboard_widget_id") final String dashboardWidgetId,
                                      @JsonProperty("dashboard_id") final String dashboardId) {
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
