/*
 * Immutable report definition. It holds a required title and widget list, and an optional
 * subtitle, description, logo, positions and layout. It also holds an optional delivery and
 * timezone, parameter bindings keyed by string, and two flags that hide widget descriptions and
 * queries. The package-private constructor throws NullPointerException for a null title, widgets,
 * delivery, timezone or parameterValues, and accepts null for the @Nullable fields. Jackson reads
 * logoDataUrl as "logo" and the other multi-word properties under snake_case names. equals and
 * hashCode cover all twelve properties.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

final class AutoValue_ReportRequest extends ReportRequest {

  private final String title;

  @Nullable
  private final String subtitle;

  @Nullable
  private final String logoDataUrl;

  @Nullable
  private final String description;

  private final List<ReportWidgetReference> widgets;

  @Nullable
  private final List<ReportWidgetPosition> positions;

  /**
   * Absence is shown as Optional.empty, not null. The constructor rejects a null Optional, and the
   * same holds for timezone.
   */
  private final Optional<ReportDelivery> delivery;

  private final Optional<DateTimeZone> timezone;

  @Nullable
  private final ReportLayout layout;

  /**
   * Must be non-null. The constructor does not look at the map's keys or bindings.
   */
  private final Map<String, Parameter.Binding> parameterValues;

  private final boolean hideWidgetDescription;

  private final boolean hideWidgetQuery;

  /**
   * The null checks run in parameter order, so when title and widgets are both null the exception
   * names title. The primitive flags need no check.
   */
  AutoValue_ReportRequest(
      String title,
      @Nullable String subtitle,
      @Nullable String logoDataUrl,
      @Nullable String description,
      List<ReportWidgetReference> widgets,
      @Nullable List<ReportWidgetPosition> positions,
      Optional<ReportDelivery> delivery,
      Optional<DateTimeZone> timezone,
      @Nullable ReportLayout layout,
      Map<String, Parameter.Binding> parameterValues,
      boolean hideWidgetDescription,
      boolean hideWidgetQuery) {
    // Each required field is checked just before it is assigned, so a failure stops construction
    // before any later parameter is checked.
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    this.subtitle = subtitle;
    this.logoDataUrl = logoDataUrl;
    this.description = description;
    if (widgets == null) {
      throw new NullPointerException("Null widgets");
    }
    this.widgets = widgets;
    this.positions = positions;
    if (delivery == null) {
      throw new NullPointerException("Null delivery");
    }
    this.delivery = delivery;
    if (timezone == null) {
      throw new NullPointerException("Null timezone");
    }
    this.timezone = timezone;
    this.layout = layout;
    if (parameterValues == null) {
      throw new NullPointerException("Null parameterValues");
    }
    this.parameterValues = parameterValues;
    this.hideWidgetDescription = hideWidgetDescription;
    this.hideWidgetQuery = hideWidgetQuery;
  }

  @JsonProperty(value = "title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty(value = "subtitle")
  @Override
  @Nullable
  public String subtitle() {
    return subtitle;
  }

  @JsonProperty(value = "logo")
  @Override
  @Nullable
  public String logoDataUrl() {
    return logoDataUrl;
  }

  @JsonProperty(value = "description")
  @Override
  @Nullable
  public String description() {
    return description;
  }

  @JsonProperty(value = "widgets")
  @Override
  public List<ReportWidgetReference> widgets() {
    return widgets;
  }

  @JsonProperty(value = "positions")
  @Override
  @Nullable
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty(value = "delivery")
  @Override
  public Optional<ReportDelivery> delivery() {
    return delivery;
  }

  @JsonProperty(value = "timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  @JsonProperty(value = "layout")
  @Override
  @Nullable
  public ReportLayout layout() {
    return layout;
  }

  @JsonProperty(value = "parameter_values")
  @Override
  public Map<String, Parameter.Binding> parameterValues() {
    return parameterValues;
  }

  /**
   * A primitive boolean, so the value is always true or false. The annotation declares false as
   * its default.
   */
  @JsonProperty(value = "hide_widget_description", defaultValue = "false")
  @Override
  public boolean hideWidgetDescription() {
    return hideWidgetDescription;
  }

  @JsonProperty(value = "hide_widget_query", defaultValue = "false")
  @Override
  public boolean hideWidgetQuery() {
    return hideWidgetQuery;
  }

  @Override
  public String toString() {
    return "ReportRequest{"
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logoDataUrl=" + logoDataUrl + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "delivery=" + delivery + ", "
        + "timezone=" + timezone + ", "
        + "layout=" + layout + ", "
        + "parameterValues=" + parameterValues + ", "
        + "hideWidgetDescription=" + hideWidgetDescription + ", "
        + "hideWidgetQuery=" + hideWidgetQuery
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportRequest) {
      ReportRequest that = (ReportRequest) o;
      // Fields marked @Nullable use a null-safe comparison, and the rest call equals directly
      // because the constructor guaranteed them non-null. Delivery and timezone compare as
      // Optionals, so two empty ones are equal.
      return this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.logoDataUrl == null ? that.logoDataUrl() == null : this.logoDataUrl.equals(that.logoDataUrl()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.widgets.equals(that.widgets())
          && (this.positions == null ? that.positions() == null : this.positions.equals(that.positions()))
          && this.delivery.equals(that.delivery())
          && this.timezone.equals(that.timezone())
          && (this.layout == null ? that.layout() == null : this.layout.equals(that.layout()))
          && this.parameterValues.equals(that.parameterValues())
          && this.hideWidgetDescription == that.hideWidgetDescription()
          && this.hideWidgetQuery == that.hideWidgetQuery();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes every property in the same order equals checks them, multiplying by 1000003 before
    // each XOR. Null nullable fields add 0, and each flag adds 1231 for true and 1237 for false.
    // Two requests that differ only in hideWidgetQuery differ only in the last XOR.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= (subtitle == null) ? 0 : subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (logoDataUrl == null) ? 0 : logoDataUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= (positions == null) ? 0 : positions.hashCode();
    h$ *= 1000003;
    h$ ^= delivery.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= (layout == null) ? 0 : layout.hashCode();
    h$ *= 1000003;
    h$ ^= parameterValues.hashCode();
    h$ *= 1000003;
    h$ ^= hideWidgetDescription ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= hideWidgetQuery ? 1231 : 1237;
    return h$;
  }

}
