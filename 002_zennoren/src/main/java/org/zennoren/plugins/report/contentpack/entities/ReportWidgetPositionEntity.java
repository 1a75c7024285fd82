package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * Position of a widget in the report grid.
 * Needed to associate the reference in the report content pack entity
 * with the position of this widget in the report.
 */
@JsonAutoDetect
@AutoValue
public abstract class ReportWidgetPositionEntity {
    /**
     * Same widget id as in ReportWidgetEntity; it is the only link between a position and its
     * widget.
     */
    @JsonProperty("dashboard_widget_id")
    public abstract ValueReference dashboardWidgetId();

    /**
     * Column and row are decoded with asInteger, so a parameter used here must resolve to a
     * number.
     */
    @JsonProperty("col")
    public abstract ValueReference col();

    @JsonProperty("row")
    public abstract ValueReference row();

    @JsonCreator
    public static ReportWidgetPositionEntity create(@JsonProperty("dashboard_widget_id") ValueReference dashboardWidgetId,
                                                    @JsonProperty("col") ValueReference col,
                                                    @JsonProperty("row") ValueReference row) {
        return new AutoValue_ReportWidgetPositionEntity(dashboardWidgetId, col, row);
    }

}
