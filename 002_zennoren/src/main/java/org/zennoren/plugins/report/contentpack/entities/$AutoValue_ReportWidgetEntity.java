/*
 * Immutable value naming one dashboard widget by its widget id and its dashboard id, both held as
 * content pack value references. Both are required, and equality and hashing use the pair.
 */
package org.zennoren.plugins.report.contentpack.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

abstract class $AutoValue_ReportWidgetEntity extends ReportWidgetEntity {

  private final ValueReference dashboardWidgetId;
  private final ValueReference dashboardId;

  $AutoValue_ReportWidgetEntity(
      ValueReference dashboardWidgetId,
      ValueReference dashboardId) {
    // The checks run in parameter order, so when both values are null the exception names
    // dashboardWidgetId.
    if (dashboardWidgetId == null) {
      throw new NullPointerException("Null dashboardWidgetId");
    }
    this.dashboardWidgetId = dashboardWidgetId;
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
  }

  @JsonProperty("dashboard_widget_id")
  @Override
  public ValueReference dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty("dashboard_id")
  @Override
  public ValueReference dashboardId() {
    return dashboardId;
  }

  @Override
  public String toString() {
    return "ReportWidgetEntity{"
        + "dashboardWidgetId=" + dashboardWidgetId + ", "
        + "dashboardId=" + dashboardId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportWidgetEntity) {
      ReportWidgetEntity that = (ReportWidgetEntity) o;
      // Both ids must match, so the same widget id under another dashboard id is a different
      // value.
      return (this.dashboardWidgetId.equals(that.dashboardWidgetId()))
           && (this.dashboardId.equals(that.dashboardId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With field hashes a and b, the result is ((1000003 ^ a) * 1000003) ^ b, wrapped to int.
    int h = 1;
    h *= 1000003;
    h ^= dashboardWidgetId.hashCode();
    h *= 1000003;
    h ^= dashboardId.hashCode();
    return h;
  }

}
