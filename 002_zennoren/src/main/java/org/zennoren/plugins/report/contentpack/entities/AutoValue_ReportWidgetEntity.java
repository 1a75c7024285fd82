/*
 * Holds one widget entry of a report as an immutable value: the dashboard widget and dashboard it
 * refers to, plus an optional title, description and height. An absent value is stored as an empty
 * Optional rather than null. ReportWidgetEntity.create turns nullable JSON input into Optionals
 * before calling the constructor, and the constructor rejects null for all five arguments. Jackson
 * writes the accessor results under their @JsonProperty names, and equals and hashCode cover all
 * five fields.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportWidgetEntity extends ReportWidgetEntity {

    private final ValueReference dashboardWidgetId;

    private final ValueReference dashboardId;

    /**
     * Never null: Optional.empty() marks a missing title. The same holds for description and
     * height.
     */
    private final Optional<ValueReference> title;

    private final Optional<ValueReference> description;

    private final Optional<ValueReference> height;

    AutoValue_ReportWidgetEntity(
            ValueReference dashboardWidgetId,
            ValueReference dashboardId,
            Optional<ValueReference> title,
            Optional<ValueReference> description,
            Optional<ValueReference> height) {
        if (dashboardWidgetId == null) {
            throw new NullPointerException("Null dashboardWidgetId");
        }
        this.dashboardWidgetId = dashboardWidgetId;
        if (dashboardId == null) {
            throw new NullPointerException("Null dashboardId");
        }
        this.dashboardId = dashboardId;
        // A null Optional is rejected just like a null reference, so callers must pass
        // Optional.empty() for an absent value.
        if (title == null) {
            throw new NullPointerException("Null title");
        }
        this.title = title;
        if (description == null) {
            throw new NullPointerException("Null description");
        }
        this.description = description;
        if (height == null) {
            throw new NullPointerException("Null height");
        }
        this.height = height;
    }

    @Override
    @JsonProperty("dashboard_widget_id")
    public ValueReference dashboardWidgetId() {
        return dashboardWidgetId;
    }

    @Override
    @JsonProperty("dashboard_id")
    public ValueReference dashboardId() {
        return dashboardId;
    }

    @Override
    @JsonProperty("title")
    public Optional<ValueReference> title() {
        return title;
    }

    @Override
    @JsonProperty("description")
    public Optional<ValueReference> description() {
        return description;
    }

    @Override
    @JsonProperty("height")
    public Optional<ValueReference> height() {
        return height;
    }

    @Override
    public String toString() {
        return "ReportWidgetEntity{"
                + "dashboardWidgetId=" + dashboardWidgetId + ", "
                + "dashboardId=" + dashboardId + ", "
                + "title=" + title + ", "
                + "description=" + description + ", "
                + "height=" + height
                + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any ReportWidgetEntity through its accessors. With Optional.equals, two
        // empty values match and two present values are compared by their contents.
        if (o instanceof ReportWidgetEntity) {
            ReportWidgetEntity that = (ReportWidgetEntity) o;
            return this.dashboardWidgetId.equals(that.dashboardWidgetId())
                    && this.dashboardId.equals(that.dashboardId())
                    && this.title.equals(that.title())
                    && this.description.equals(that.description())
                    && this.height.equals(that.height());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-1000003-then-XOR fold as the sibling value classes. No null
        // checks are needed, because the constructor makes every field non-null and an empty
        // Optional hashes to 0.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.dashboardWidgetId.hashCode();
        h$ *= 1000003;
        h$ ^= this.dashboardId.hashCode();
        h$ *= 1000003;
        h$ ^= this.title.hashCode();
        h$ *= 1000003;
        h$ ^= this.description.hashCode();
        h$ *= 1000003;
        h$ ^= this.height.hashCode();
        return h$;
    }

}
