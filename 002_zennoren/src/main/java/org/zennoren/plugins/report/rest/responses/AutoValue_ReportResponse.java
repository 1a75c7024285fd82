/*
 * Holds one full report as an immutable value that Jackson writes out as JSON, with each
 * accessor's JSON key set by its @JsonProperty. The constructor is the only way in, and it checks
 * the required parts before storing anything. equals and hashCode read the same thirteen
 * properties, so two reports that agree on every one of them match as map keys and set members.
 * Nullable parts (subtitle, description, widgets, positions, delivery, layout) are compared and
 * hashed as null-aware. timezone, parameters and parameterValues must be present, even if empty.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportWidgetPosition;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.views.search.Parameter;
import org.joda.time.DateTimeZone;

/**
 * Package-private and final. Code outside the package reaches it only through the ReportResponse
 * type it extends.
 */
final class AutoValue_ReportResponse extends ReportResponse {

  private final String id;

  private final String title;

  @Nullable
  private final String subtitle;

  @Nullable
  private final String description;

  @Nullable
  private final List<ReportDashboardWidget> widgets;

  @Nullable
  private final List<ReportWidgetPosition> positions;

  @Nullable
  private final ReportDelivery delivery;

  /**
   * An Optional rather than a nullable reference: "no timezone" is Optional.empty(), and null is
   * rejected in the constructor.
   */
  private final Optional<DateTimeZone> timezone;

  private final Map<String, Parameter> parameters;

  @Nullable
  private final ReportLayout layout;

  private final Map<String, Parameter.Binding> parameterValues;

  private final boolean hideWidgetDescription;

  private final boolean hideWidgetQuery;

  /**
   * id, title, timezone, parameters and parameterValues throw NullPointerException naming the
   * property when null. The other object arguments may be null. Lists and maps are stored as the
   * references passed in, with no copy, so a caller who changes them later also changes this
   * report.
   */
  AutoValue_ReportResponse(
      String id,
      String title,
      @Nullable String subtitle,
      @Nullable String description,
      @Nullable List<ReportDashboardWidget> widgets,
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
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    this.subtitle = subtitle;
    this.description = description;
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

  @JsonProperty("widgets")
  @Nullable
  @Override
  public List<ReportDashboardWidget> widgets() {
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

  /**
   * Serialized under "timezone". How an empty Optional shows up in JSON depends on how the
   * caller's ObjectMapper handles Optional.
   */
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

  /**
   * Exposed as "parameter_values" in JSON, while the Java name stays camelCase. Renaming either
   * side breaks clients that read the other.
   */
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
    // Lists every property by its Java name, not its JSON key. Null parts print as "null" through
    // string concatenation.
    return "ReportResponse{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "description=" + description + ", "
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
    // Matches any ReportResponse, not just this class, and reads the other side through its
    // accessors. Each nullable part counts as equal when both sides are null. Comparison stops at
    // the first property that differs.
    if (o instanceof ReportResponse that) {
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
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
    // Starts at 1 and, for each property, multiplies by 1000003 and then XORs in that property's
    // hash. Overflow wraps silently in int arithmetic. Example: with an id hashing to 97, the
    // first step gives 1000003 ^ 97 = 999970. Null parts add 0, and booleans add 1231 or 1237, the
    // same values Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.id.hashCode();
    h$ *= 1000003;
    h$ ^= this.title.hashCode();
    h$ *= 1000003;
    h$ ^= (this.subtitle == null) ? 0 : this.subtitle.hashCode();
    h$ *= 1000003;
    h$ ^= (this.description == null) ? 0 : this.description.hashCode();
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
