/*
 * Places one report widget on a grid as an immutable value: the widget id plus its column and row,
 * all three required. The constructor checks the arguments for null in declaration order, so the
 * first missing one is named in the NullPointerException. equals accepts any
 * ReportWidgetPositionEntity and compares all three fields through accessors. hashCode folds the
 * same fields, so equal objects get equal hashes.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportWidgetPositionEntity
        extends ReportWidgetPositionEntity {

    /**
     * Links this position to a widget only by matching this value. Nothing here checks that such a
     * widget exists.
     */
    private final ValueReference dashboardWidgetId;

    private final ValueReference col;

    private final ValueReference row;

    AutoValue_ReportWidgetPositionEntity(
            ValueReference dashboardWidgetId,
            ValueReference col,
            ValueReference row) {
        if (dashboardWidgetId == null) {
            throw new NullPointerException("Null dashboardWidgetId");
        }
        this.dashboardWidgetId = dashboardWidgetId;
        if (col == null) {
            throw new NullPointerException("Null col");
        }
        this.col = col;
        if (row == null) {
            throw new NullPointerException("Null row");
        }
        this.row = row;
    }

    @Override
    @JsonProperty("dashboard_widget_id")
    public ValueReference dashboardWidgetId() {
        return dashboardWidgetId;
    }

    @Override
    @JsonProperty("col")
    public ValueReference col() {
        return col;
    }

    @Override
    @JsonProperty("row")
    public ValueReference row() {
        return row;
    }

    @Override
    public String toString() {
        return "ReportWidgetPositionEntity{"
                + "dashboardWidgetId=" + dashboardWidgetId + ", "
                + "col=" + col + ", "
                + "row=" + row
                + "}";
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ReportWidgetPositionEntity) {
            ReportWidgetPositionEntity that = (ReportWidgetPositionEntity) o;
            return this.dashboardWidgetId.equals(that.dashboardWidgetId())
                    && this.col.equals(that.col())
                    && this.row.equals(that.row());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Runs three rounds of multiply by 1000003 then XOR, one per field in declaration order.
        // Swapping the col and row values therefore generally changes the hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= this.dashboardWidgetId.hashCode();
        h$ *= 1000003;
        h$ ^= this.col.hashCode();
        h$ *= 1000003;
        h$ ^= this.row.hashCode();
        return h$;
    }

}
