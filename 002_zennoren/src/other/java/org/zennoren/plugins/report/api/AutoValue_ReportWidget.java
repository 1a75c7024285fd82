/*
 * Two-field ReportWidget carrying only the widget and dashboard ids, built through the same
 * Builder and toBuilder flow. The @NotNull annotations are markers for a validation framework;
 * this class does not act on them itself. Nulls are stopped by the Builder setters and by build(),
 * which together guarantee both ids before the private constructor runs.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

final class AutoValue_ReportWidget extends ReportWidget {

  @NotNull
  private final String dashboardWidgetId;

  @NotNull
  private final String dashboardId;

  /**
   * Unlike the setters, the constructor does no null checks; it relies on build(), its caller
   * here, having already rejected missing ids, since equals and hashCode dereference both fields.
   */
  private AutoValue_ReportWidget(
      @NotNull String dashboardWidgetId,
      @NotNull String dashboardId) {
    this.dashboardWidgetId = dashboardWidgetId;
    this.dashboardId = dashboardId;
  }

  @JsonProperty
  @NotNull
  @Override
  public String dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty
  @NotNull
  @Override
  public String dashboardId() {
    return dashboardId;
  }

  @Override
  public String toString() {
    return "ReportWidget{"
        + "dashboardWidgetId=" + dashboardWidgetId + ", "
        + "dashboardId=" + dashboardId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportWidget) {
      ReportWidget that = (ReportWidget) o;
      // Any ReportWidget is accepted and compared through its accessors.
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.dashboardId.equals(that.dashboardId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardWidgetId.hashCode();
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    return h$;
  }

  @Override
  public ReportWidget.Builder toBuilder() {
    return new AutoValue_ReportWidget.Builder(this);
  }

  static final class Builder extends ReportWidget.Builder {
    @NotNull
    private String dashboardWidgetId;
    @NotNull
    private String dashboardId;
    Builder() {
    }
    /**
     * Copying already-present ids means a builder from toBuilder() can build() unchanged.
     */
    private Builder(ReportWidget source) {
      this.dashboardWidgetId = source.dashboardWidgetId();
      this.dashboardId = source.dashboardId();
    }
    @Override
    public ReportWidget.Builder dashboardWidgetId(@NotNull String dashboardWidgetId) {
      if (dashboardWidgetId == null) {
        throw new NullPointerException("Null dashboardWidgetId");
      }
      this.dashboardWidgetId = dashboardWidgetId;
      return this;
    }
    @Override
    public ReportWidget.Builder dashboardId(@NotNull String dashboardId) {
      if (dashboardId == null) {
        throw new NullPointerException("Null dashboardId");
      }
      this.dashboardId = dashboardId;
      return this;
    }
    @Override
    public ReportWidget build() {
      // The names of unset ids accumulate in this string; staying empty means nothing is missing,
      // and with only dashboardId unset the message reads "Missing required properties:
      // dashboardId".
      String missing = "";
      if (this.dashboardWidgetId == null) {
        missing += " dashboardWidgetId";
      }
      if (this.dashboardId == null) {
        missing += " dashboardId";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportWidget(
          this.dashboardWidgetId,
          this.dashboardId);
    }
  }

}
