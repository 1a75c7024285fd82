/*
 * Places one widget on a grid as an immutable value of a widget id, a column and a row, built
 * directly through the constructor with no Builder. equals and hashCode cover all three fields.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportWidgetPosition extends ReportWidgetPosition {

  private final String dashboardWidgetId;

  private final int col;

  private final int row;

  /**
   * Only the id is checked; col and row take any int, including negatives.
   */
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
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.col == that.col()
          && this.row == that.row();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each int is XORed in as its own value, so col 2 contributes 2; the multiply between steps
    // makes the order matter, so swapping col and row generally changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardWidgetId.hashCode();
    h$ *= 1000003;
    h$ ^= col;
    h$ *= 1000003;
    h$ ^= row;
    return h$;
  }

}
