/*
 * Immutable report-widget value with two required string ids and three optional fields: title,
 * description and height. The constructor is private, so instances come from the nested Builder,
 * whose build() checks that both ids were set before constructing. toBuilder() copies an
 * instance's values into a fresh Builder so a caller can change some fields and build a new value.
 * Jackson reads the five @JsonProperty accessors. equals and hashCode cover the same five fields,
 * so equal widgets hash alike.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Optional;

final class AutoValue_ReportWidget extends ReportWidget {

  private final String dashboardWidgetId;

  private final String dashboardId;

  private final Optional<String> title;

  private final Optional<String> description;

  private final Optional<Integer> height;

  /**
   * Every argument is null-checked, the Optionals included, so an absent title, description or
   * height must arrive as Optional.empty() rather than null.
   */
  private AutoValue_ReportWidget(
      String dashboardWidgetId,
      String dashboardId,
      Optional<String> title,
      Optional<String> description,
      Optional<Integer> height) {
    if (dashboardWidgetId == null) {
      throw new NullPointerException("Null dashboardWidgetId");
    }
    this.dashboardWidgetId = dashboardWidgetId;
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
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

  @JsonProperty
  @Override
  public String dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty
  @Override
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty
  @Override
  public Optional<String> title() {
    return title;
  }

  @JsonProperty
  @Override
  public Optional<String> description() {
    return description;
  }

  @JsonProperty
  @Override
  public Optional<Integer> height() {
    return height;
  }

  @Override
  public String toString() {
    return "ReportWidget{"
        + "dashboardWidgetId=" + dashboardWidgetId + ", "
        + "dashboardId=" + dashboardId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "height=" + height
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ReportWidget subtype is accepted and read through its accessors, so equality does not
    // require the other object to be this exact class.
    if (o instanceof ReportWidget) {
      ReportWidget that = (ReportWidget) o;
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
    // Each field's hash is folded in declaration order by multiply-then-XOR; reordering these
    // steps changes every hash value, and int overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardWidgetId.hashCode();
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= height.hashCode();
    return h$;
  }

  @Override
  public ReportWidget.Builder toBuilder() {
    // The copy starts from already validated values, so a Builder made here can build() at once
    // without setting anything.
    return new AutoValue_ReportWidget.Builder(this);
  }

  static final class Builder extends ReportWidget.Builder {
    private String dashboardWidgetId;
    private String dashboardId;
    /**
     * The Optional fields start empty, so build() succeeds when they are never set; the two ids
     * start null and are what build() checks.
     */
    private Optional<String> title = Optional.empty();
    private Optional<String> description = Optional.empty();
    private Optional<Integer> height = Optional.empty();

    Builder() {
    }

    /**
     * Values are taken through the source's accessors, so any ReportWidget can seed a builder, not
     * only this class.
     */
    private Builder(ReportWidget source) {
      this.dashboardWidgetId = source.dashboardWidgetId();
      this.dashboardId = source.dashboardId();
      this.title = source.title();
      this.description = source.description();
      this.height = source.height();
    }

    /**
     * Setters reject null right away, so a null id inside the builder can only mean the setter was
     * never called.
     */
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

    @Override
    public ReportWidget.Builder title(Optional<String> title) {
      if (title == null) {
        throw new NullPointerException("Null title");
      }
      this.title = title;
      return this;
    }

    @Override
    public ReportWidget.Builder description(Optional<String> description) {
      if (description == null) {
        throw new NullPointerException("Null description");
      }
      this.description = description;
      return this;
    }

    @Override
    public ReportWidget.Builder height(Optional<Integer> height) {
      if (height == null) {
        throw new NullPointerException("Null height");
      }
      this.height = height;
      return this;
    }

    @Override
    public ReportWidget build() {
      // All missing ids are reported together: with neither id set the message reads "Missing
      // required properties: dashboardWidgetId dashboardId".
      if (this.dashboardWidgetId == null
          || this.dashboardId == null) {
        StringBuilder missing = new StringBuilder();
        if (this.dashboardWidgetId == null) {
          missing.append(" dashboardWidgetId");
        }
        if (this.dashboardId == null) {
          missing.append(" dashboardId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ReportWidget(
          this.dashboardWidgetId,
          this.dashboardId,
          this.title,
          this.description,
          this.height);
    }
  }
}
