/*
 * Holds a pair of non-null identifiers naming a dashboard and a widget on it, with equality based
 * on their values. ReportWidgetReference.create builds it. The constructor checks dashboardId
 * first and throws NullPointerException for whichever id is null.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportWidgetReference extends ReportWidgetReference {

  private final String dashboardId;

  private final String widgetId;

  AutoValue_ReportWidgetReference(
      String dashboardId,
      String widgetId) {
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
    if (widgetId == null) {
      throw new NullPointerException("Null widgetId");
    }
    this.widgetId = widgetId;
  }

  @JsonProperty
  @Override
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty
  @Override
  public String widgetId() {
    return widgetId;
  }

  @Override
  public String toString() {
    return "ReportWidgetReference{"
        + "dashboardId=" + dashboardId + ", "
        + "widgetId=" + widgetId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportWidgetReference) {
      ReportWidgetReference that = (ReportWidgetReference) o;
      return this.dashboardId.equals(that.dashboardId())
          && this.widgetId.equals(that.widgetId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each id in turn, multiplies by 1000003 and XORs that id's hash. These
    // are the same two fields that equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= widgetId.hashCode();
    return h$;
  }

}
