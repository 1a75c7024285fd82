/*
 * Points a report at one widget on one dashboard and can override that widget's title, description
 * and height. Jackson builds it through create, which wraps the three optional values in Optional.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetReference {
    @JsonProperty
    public abstract String dashboardId();

    @JsonProperty
    public abstract String widgetId();

    @JsonProperty
    public abstract Optional<String> title();

    @JsonProperty
    public abstract Optional<String> description();

    @JsonProperty
    public abstract Optional<Integer> height();

    /**
     * The widget id is read from dashboard_widget_id and stored as widgetId. Both ids are
     * required, so null for either makes the generated constructor throw NullPointerException.
     */
    @JsonCreator
    public static ReportWidgetReference create(@JsonProperty("dashboard_id") String dashboardId,
                                               @JsonProperty("dashboard_widget_id") String dashboardWidgetId,
                                               @JsonProperty("title") @Nullable String title,
                                               @JsonProperty("description") @Nullable String description,
                                               @JsonProperty("height") @Nullable Integer height) {

        return new AutoValue_ReportWidgetReference(dashboardId,
                dashboardWidgetId,
                Optional.ofNullable(title),
                Optional.ofNullable(description),
                Optional.ofNullable(height));
    }
}
