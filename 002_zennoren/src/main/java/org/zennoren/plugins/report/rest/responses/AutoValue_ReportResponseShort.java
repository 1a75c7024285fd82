/*
 * A short report as an immutable JSON value. It has the same shape as ReportResponse, plus a scope
 * and a logo, and its widgets are ReportWidget items rather than ReportDashboardWidget items. The
 * constructor checks the five required references and the scope before storing anything; after
 * that the accessors just return the stored fields under fixed JSON keys. equals, hashCode and
 * toString all walk the same fifteen properties in declaration order, so adding a property means
 * updating all three plus the constructor.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidget;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

/**
 * Final and package-private. Other packages see it only as ReportResponseShort.
 */
final class AutoValue_ReportResponseShort extends ReportResponseShort {

  private final String id;

  /**
   * Required. Exposed in JSON under the underscore-prefixed key "_scope", unlike the other keys.
   */
  private final String scope;

  private final String title;

  @Nullable
  private final String subtitle;

  @Nullable
  private final String description;

  /**
   * Optional text. Null is allowed and carries through to JSON, toString, equals and hashCode as
   * null.
   */
  @Nullable
  private final String logo;

  /**
   * Holds ReportWidget items, not the ReportDashboardWidget items that ReportResponse holds, so
   * the two response types do not share a widget list type.
   */
  @Nullable
  private final List<ReportWidget> widgets;

  @Nullable
  private final List<ReportWidgetPosition> positions;

  @Nullable
  private final ReportDelivery delivery;

  private final Optional<DateTimeZone> timezone;

  private final Map<String, Parameter> parameters;

  @Nullable
  private final ReportLayout layout;

  private final Map<String, Parameter.Binding> parameterValues;

  private final boolean hideWidgetDescription;

  private final boolean hideWidgetQuery;

  /**
   * The null checks run in argument order. If several required values are missing, the exception
   * names only the first one, for example "Null scope" when both scope and title are null.
   * Collections are kept by reference, without a defensive copy.
   */
  AutoValue_ReportResponseShort(
      String id,
      String scope,
      String title,
      @Nullable String subtitle,
      @Nullable String description,
      @Nullable String logo,
      @Nullable List<ReportWidget> widgets,
      @Nullable List<ReportWidgetPosition> positions,
      @Nullable ReportDelivery delivery,
      Optional<DateTimeZone> timezone,
      Map<String, Parameter> parameters,
      @Nullable ReportLayout layout,
      Map<String, Parameter.Binding> parameterValues,
      boolean hideWidgetDescription,
      boolean hideWidgetQuery) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (scope == null) {
      throw new NullPointerException("Null scope");
    }
    this.scope = scope;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    this.subtitle = subtitle;
    this.description = description;
    this.logo = logo;
    this.widgets = widgets;
    this.positions = positions;
    this.delivery = delivery;
    if (timezone == null) {
      throw new NullPointerException("Null timezone");
    }
    this.timezone = timezone;
    if (parameters == null) {
      throw new NullPointerException("Null parameters");
    }
    this.parameters = parameters;
    this.layout = layout;
    if (parameterValues == null) {
      throw new NullPointerException("Null parameterValues");
    }
    this.parameterValues = parameterValues;
    this.hideWidgetDescription = hideWidgetDescription;
    this.hideWidgetQuery = hideWidgetQuery;
  }

  @JsonProperty("id")
  @Override
  public String id() {
    return id;
  }

  /**
   * The JSON key "_scope" differs from the Java accessor name scope(). Clients must read the
   * underscored key.
   */
  @JsonProperty("_scope")
  @Override
  public String scope() {
    return scope;
  }

  @JsonProperty("title")
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("subtitle")
  @Nullable
  @Override
  public String subtitle() {
    return subtitle;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("logo")
  @Nullable
  @Override
  public String logo() {
    return logo;
  }

  @JsonProperty("widgets")
  @Nullable
  @Override
  public List<ReportWidget> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Nullable
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty("delivery")
  @Nullable
  @Override
  public ReportDelivery delivery() {
    return delivery;
  }

  @JsonProperty("timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
  }

  @JsonProperty("parameters")
  @Override
  public Map<String, Parameter> parameters() {
    return parameters;
  }

  @JsonProperty("layout")
  @Nullable
  @Override
  public ReportLayout layout() {
    return layout;
  }

  @JsonProperty("parameter_values")
  @Override
  public Map<String, Parameter.Binding> parameterValues() {
    return parameterValues;
  }

  @JsonProperty("hide_widget_description")
  @Override
  public boolean hideWidgetDescription() {
    return hideWidgetDescription;
  }

  @JsonProperty("hide_widget_query")
  @Override
  public boolean hideWidgetQuery() {
    return hideWidgetQuery;
  }

  @Override
  public String toString() {
    // Uses Java property names, for example "parameterValues=" rather than the JSON key
    // "parameter_values".
    return "ReportResponseShort{"
        + "id=" + id + ", "
        + "scope=" + scope + ", "
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "description=" + description + ", "
        + "logo=" + logo + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "delivery=" + delivery + ", "
        + "timezone=" + timezone + ", "
        + "parameters=" + parameters + ", "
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
    // Accepts any ReportResponseShort, not only this final class, and reads the other object
    // through its accessors. Nullable parts use a both-null-or-equals test, so null and an empty
    // list are not equal.
    if (o instanceof ReportResponseShort that) {
      return this.id.equals(that.id())
          && this.scope.equals(that.scope())
          && this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && (this.logo == null ? that.logo() == null : this.logo.equals(that.logo()))
          && (this.widgets == null ? that.widgets() == null : this.widgets.equals(that.widgets()))
          && (this.positions == null ? that.positions() == null : this.positions.equals(that.positions()))
          && (this.delivery == null ? that.delivery() == null : this.delivery.equals(that.delivery()))
          && this.timezone.equals(that.timezone())
          && this.parameters.equals(that.parameters())
          && (this.layout == null ? that.layout() == null : this.layout.equals(that.layout()))
          && this.parameterValues.equals(that.parameterValues())
          && this.hideWidgetDescription == that.hideWidgetDescription()
          && this.hideWidgetQuery == that.hideWidgetQuery();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing rule as ReportResponse: multiply by 1000003, then XOR in each part. Null parts
    // add 0, and true or false add 1231 or 1237. Because this type has fifteen properties instead
    // of thirteen, the result differs from ReportResponse's hash even when the shared fields
    // agree.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.scope.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (this.subtitle == null) ? 0 : this.subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (this.description == null) ? 0 : this.description.hashCode();
    h$ *= 1000003;
    h$ ^= (this.logo == null) ? 0 : this.logo.hashCode();
    h$ *= 1000003;
    h$ ^= (this.widgets == null) ? 0 : this.widgets.hashCode();
    h$ *= 1000003;
    h$ ^= (this.positions == null) ? 0 : this.positions.hashCode();
    h$ *= 1000003;
    h$ ^= (this.delivery == null) ? 0 : this.delivery.hashCode();
    h$ *= 1000003;
    h$ ^= this.timezone.hashCode();
    h$ *= 1000003;
    h$ ^= this.parameters.hashCode();
    h$ *= 1000003;
    h$ ^= (this.layout == null) ? 0 : this.layout.hashCode();
    h$ *= 1000003;
    h$ ^= this.parameterValues.hashCode();
    h$ *= 1000003;
    h$ ^= this.hideWidgetDescription ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.hideWidgetQuery ? 1231 : 1237;
    return h$;
  }

}
