/*
 * Holds a widget reference as an immutable pair of two required strings, dashboardWidgetId and
 * dashboardId. New instances come from the nested Builder, whose setters reject null and whose
 * build() names any field left unset; toBuilder() starts a Builder from an existing value. equals
 * and hashCode cover both fields.
 */
package org.zennoren.plugins.report.migrations.V20191202114208_MigrateReportsToViews;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

final class AutoValue_ReportWidget extends ReportWidget {

  @NotNull
  private final String dashboardWidgetId;

  @NotNull
  private final String dashboardId;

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
      // Both ids must match; a ReportWidget of any class qualifies.
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.dashboardId.equals(that.dashboardId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Works out to h = (1 * 1000003 ^ hash(dashboardWidgetId)) * 1000003 ^ hash(dashboardId), so
    // swapping the two ids generally changes the hash.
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
    private Builder(ReportWidget source) {
      this.dashboardWidgetId = source.dashboardWidgetId();
      this.dashboardId = source.dashboardId();
    }
    @Override
    public ReportWidget.Builder dashboardWidgetId(String dashboardWidgetId) {
      if (dashboardWidgetId == null) {
        throw new NullPointerException("Null dashboardWidgetId");
      }
      this.dashboardWidgetId = dashboardWidgetId;
      return this;
    }
    @Override
    public ReportWidget.Builder dashboardId(String dashboardId) {
      if (dashboardId == null) {
        throw new NullPointerException("Null dashboardId");
      }
      this.dashboardId = dashboardId;
      return this;
    }
    /**
     * Example: a Builder with only dashboardId set fails with Missing required properties:
     * dashboardWidgetId.
     */
    @Override
    public ReportWidget build() {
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
