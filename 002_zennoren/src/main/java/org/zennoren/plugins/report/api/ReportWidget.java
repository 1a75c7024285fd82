/*
 * Immutable value naming one dashboard widget placed in a report. The widget id and the id of the
 * dashboard holding it are required, while title, description and height are optional. Every
 * factory goes through the AutoValue builder, and the overloads with fewer arguments leave the
 * optional fields empty. The Jackson creator reads the snake_case JSON names and turns an absent
 * Optional property, which arrives as null, into Optional.empty().
 */
package org.zennoren.plugins.report.api;

import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.validation.constraints.NotNull;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidget {

    /**
     * Key that ReportWidgetPosition entries and the widget lookups in ReportService use to find
     * this widget.
     */
    @JsonProperty
    @NotNull
    public abstract String dashboardWidgetId();

    /**
     * Id of the dashboard the widget was found in; ReportService fills it from the view returned
     * by the widget lookup.
     */
    @JsonProperty
    @NotNull
    public abstract String dashboardId();

    /** The title shown in the report; the dashboard's widget title when empty. */
    @JsonProperty
    public abstract Optional<String> title();

    @JsonProperty
    public abstract Optional<String> description();

    /** The height in the report layout, when set. */
    @JsonProperty
    public abstract Optional<Integer> height();

    public static Builder builder() {
        return new AutoValue_ReportWidget.Builder();
    }

    public abstract Builder toBuilder();

    /**
     * An AutoValue builder defaults Optional properties it is not given to Optional.empty(), so
     * title, description and height are empty here.
     */
    public static ReportWidget create(final String dashboardWidgetId,
                                      final String dashboardId) {
        return builder()
                .dashboardWidgetId(dashboardWidgetId)
                .dashboardId(dashboardId)
                .build();
    }

    public static ReportWidget create(final String dashboardWidgetId, final String dashboardId,
                                      final Optional<String> title, final Optional<String> description) {
        return create(dashboardWidgetId, dashboardId, title, description, Optional.empty());
    }

    @JsonCreator
    public static ReportWidget create(@JsonProperty("dashboard_widget_id") final String dashboardWidgetId,
                                      @JsonProperty("dashboard_id") final String dashboardId,
                                      @JsonProperty("title") final Optional<String> title,
                                      @JsonProperty("description") final Optional<String> description,
                                      @JsonProperty("height") final Optional<Integer> height) {
        // A null Optional is replaced here so the builder never receives null, which it would
        // reject for these non-nullable properties.
        return builder()
                .dashboardWidgetId(dashboardWidgetId)
                .dashboardId(dashboardId)
                .title(title == null ? Optional.empty() : title)
                .description(description == null ? Optional.empty() : description)
                .height(height == null ? Optional.empty() : height)
                .build();
    }

    /** A widget as the request names it, with no stored report behind it. */
    public static ReportWidget create(final ReportWidgetReference reference) {
        // The reference's widgetId becomes dashboardWidgetId, and its optional fields are carried
        // over as they are.
        return create(reference.widgetId(), reference.dashboardId(), reference.title(), reference.description(), reference.height());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder dashboardWidgetId(String dashboardWidgetId);

        public abstract Builder dashboardId(String dashboardId);

        public abstract Builder title(Optional<String> title);

        public abstract Builder description(Optional<String> description);

        public abstract Builder height(Optional<Integer> height);

        public abstract ReportWidget build();
    }
}
