/*
 * Immutable grid position of a report widget: a widget id plus integer column and row, written by
 * Jackson under the names dashboard_widget_id, col and row. The package-private constructor is the
 * only way to create one; only the id is null-checked, and col and row accept any int, including
 * negatives.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportWidgetPosition extends ReportWidgetPosition {

  private final String dashboardWidgetId;

  private final int col;

  private final int row;

  AutoValue_ReportWidgetPosition(
      String dashboardWidgetId,
      int col,
      int row) {
    if (dashboardWidgetId == null) {
      throw new NullPointerException("Null dashboardWidgetId");
    }
    this.dashboardWidgetId = dashboardWidgetId;
    this.col = col;
    this.row = row;
  }

  @JsonProperty("dashboard_widget_id")
  @Override
  public String dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty("col")
  @Override
  public int col() {
    return col;
  }

  @JsonProperty("row")
  @Override
  public int row() {
    return row;
  }

  @Override
  public String toString() {
    return "ReportWidgetPosition{"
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
    if (o instanceof ReportWidgetPosition) {
      ReportWidgetPosition that = (ReportWidgetPosition) o;
      // Positions are equal only when the id and both coordinates match.
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.col == that.col()
          && this.row == that.row();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardWidgetId.hashCode();
    h$ *= 1000003;
    // The ints are XORed in directly, with no boxing; for example col 0 leaves the running hash
    // unchanged at this step.
    h$ ^= col;
    h$ *= 1000003;
    h$ ^= row;
    return h$;
  }

}
