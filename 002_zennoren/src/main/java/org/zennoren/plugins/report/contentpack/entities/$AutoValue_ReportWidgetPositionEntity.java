/*
 * Immutable value pairing a dashboard widget id with col and row value references. All three
 * fields are required, and equality and hashing use all three in declaration order.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportWidgetPositionEntity extends ReportWidgetPositionEntity {

  private final ValueReference dashboardWidgetId;
  private final ValueReference col;
  private final ValueReference row;

  $AutoValue_ReportWidgetPositionEntity(
      ValueReference dashboardWidgetId,
      ValueReference col,
      ValueReference row) {
    // The null checks run in parameter order, so the first null among dashboardWidgetId, col and
    // row is the one named in the exception.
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

  @JsonProperty("dashboard_widget_id")
  @Override
  public ValueReference dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty("col")
  @Override
  public ValueReference col() {
    return col;
  }

  @JsonProperty("row")
  @Override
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
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportWidgetPositionEntity) {
      ReportWidgetPositionEntity that = (ReportWidgetPositionEntity) o;
      // Each field is matched only with its counterpart, so swapping the col and row values gives
      // a different value.
      return (this.dashboardWidgetId.equals(that.dashboardWidgetId()))
           && (this.col.equals(that.col()))
           && (this.row.equals(that.row()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Field order matters in the chain. With hashes w, c and r, the result is ((((1000003 ^ w) *
    // 1000003) ^ c) * 1000003) ^ r, so swapping col and row usually changes the hash.
    int h = 1;
    h *= 1000003;
    h ^= dashboardWidgetId.hashCode();
    h *= 1000003;
    h ^= col.hashCode();
    h *= 1000003;
    h ^= row.hashCode();
    return h;
  }

}
