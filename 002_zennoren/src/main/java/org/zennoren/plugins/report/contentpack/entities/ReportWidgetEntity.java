/*
 * Holds one report widget entry as an immutable value: it points to a dashboard widget and its
 * dashboard, with an optional title, description and height. The two create methods form a chain.
 * The Jackson one takes nullable JSON values and wraps them in Optionals, then hands off to the
 * Optional-based one, which constructs the value directly.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetEntity {

    @JsonProperty("dashboard_widget_id")
    public abstract ValueReference dashboardWidgetId();

    @JsonProperty("dashboard_id")
    public abstract ValueReference dashboardId();

    @JsonProperty("title")
    public abstract Optional<ValueReference> title();

    @JsonProperty("description")
    public abstract Optional<ValueReference> description();

    @JsonProperty("height")
    public abstract Optional<ValueReference> height();

    /**
     * A missing or null JSON value becomes Optional.empty() here, so the stored fields are never
     * null even when the JSON omits title, description or height.
     */
    @JsonCreator
    public static ReportWidgetEntity create(@JsonProperty("dashboard_widget_id") ValueReference dashboardWidgetId,
                                            @JsonProperty("dashboard_id") ValueReference dashboardId,
                                            @JsonProperty("title") @Nullable ValueReference title,
                                            @JsonProperty("description") @Nullable ValueReference description,
                                            @JsonProperty("height") @Nullable ValueReference height) {
        return create(dashboardWidgetId, dashboardId, Optional.ofNullable(title), Optional.ofNullable(description), Optional.ofNullable(height));
    }

    /**
     * For Java callers that already hold Optionals. Every argument, including each Optional
     * itself, must be non-null, or the constructor throws a NullPointerException naming the field.
     */
    public static ReportWidgetEntity create(ValueReference dashboardWidgetId,
                                            ValueReference dashboardId,
                                            Optional<ValueReference> title,
                                            Optional<ValueReference> description,
                                            Optional<ValueReference> height) {
        return new AutoValue_ReportWidgetEntity(dashboardWidgetId, dashboardId, title, description, height);
    }
}
