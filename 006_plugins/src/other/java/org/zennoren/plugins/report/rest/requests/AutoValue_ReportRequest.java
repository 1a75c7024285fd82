/*
 * Holds one immutable report request: title, optional texts and logo, the referenced widgets and
 * their positions, scheduling, time zone, layout and parameter bindings. ReportRequest.create is
 * the way in and passes its arguments straight to the constructor. The constructor rejects null
 * for the four required values and stores the rest as given. The accessors carry the same JSON
 * property names as the abstract class, so serialization is the same whichever type a caller
 * holds. equals and hashCode cover all ten fields, so instances with equal contents are
 * interchangeable as map keys or set members.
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

  private final String subtitle;

  private final String logoDataUrl;

  private final String description;

  private final List<ReportWidgetReference> widgets;

  private final List<ReportWidgetPosition> positions;

  private final ReportScheduling scheduling;

  private final Optional<DateTimeZone> timezone;

  private final ReportLayout layout;

  private final Map<String, Parameter.Binding> parameterValues;

  AutoValue_ReportRequest(
      String title,
      @Nullable String subtitle,
      @Nullable String logoDataUrl,
      @Nullable String description,
      List<ReportWidgetReference> widgets,
      @Nullable List<ReportWidgetPosition> positions,
      @Nullable ReportScheduling scheduling,
      Optional<DateTimeZone> timezone,
      @Nullable ReportLayout layout,
      Map<String, Parameter.Binding> parameterValues) {
    // Only title, widgets, timezone and parameterValues are checked. A null among them throws
    // NullPointerException naming that field, before any later field is assigned. The other six
    // may be null. The lists and the map are kept by reference, so a caller who mutates them later
    // changes this object too.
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
    this.scheduling = scheduling;
    if (timezone == null) {
      throw new NullPointerException("Null timezone");
    }
    this.timezone = timezone;
    this.layout = layout;
    if (parameterValues == null) {
      throw new NullPointerException("Null parameterValues");
    }
    this.parameterValues = parameterValues;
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

  /**
   * The logo is read and written under the JSON name "logo", not logoDataUrl.
   */
  @JsonProperty("logo")
  @Nullable
  @Override
  public String logoDataUrl() {
    return logoDataUrl;
  }

  @JsonProperty("description")
  @Nullable
  @Override
  public String description() {
    return description;
  }

  @JsonProperty("widgets")
  @Override
  public List<ReportWidgetReference> widgets() {
    return widgets;
  }

  @JsonProperty("positions")
  @Nullable
  @Override
  public List<ReportWidgetPosition> positions() {
    return positions;
  }

  @JsonProperty("scheduling")
  @Nullable
  @Override
  public ReportScheduling scheduling() {
    return scheduling;
  }

  @JsonProperty("timezone")
  @Override
  public Optional<DateTimeZone> timezone() {
    return timezone;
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

  @Override
  public String toString() {
    // Null fields print as "null", and the whole logo string is included.
    return "ReportRequest{"
        + "title=" + title + ", "
        + "subtitle=" + subtitle + ", "
        + "logoDataUrl=" + logoDataUrl + ", "
        + "description=" + description + ", "
        + "widgets=" + widgets + ", "
        + "positions=" + positions + ", "
        + "scheduling=" + scheduling + ", "
        + "timezone=" + timezone + ", "
        + "layout=" + layout + ", "
        + "parameterValues=" + parameterValues
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any ReportRequest qualifies, and its values are read through its accessors, so equality
    // depends on contents and not on the concrete class. Nullable fields compare null-safely. The
    // four required ones call equals directly because the constructor never lets them be null.
    if (o instanceof ReportRequest) {
      ReportRequest that = (ReportRequest) o;
      return this.title.equals(that.title())
          && (this.subtitle == null ? that.subtitle() == null : this.subtitle.equals(that.subtitle()))
          && (this.logoDataUrl == null ? that.logoDataUrl() == null : this.logoDataUrl.equals(that.logoDataUrl()))
          && (this.description == null ? that.description() == null : this.description.equals(that.description()))
          && this.widgets.equals(that.widgets())
          && (this.positions == null ? that.positions() == null : this.positions.equals(that.positions()))
          && (this.scheduling == null ? that.scheduling() == null : this.scheduling.equals(that.scheduling()))
          && this.timezone.equals(that.timezone())
          && (this.layout == null ? that.layout() == null : this.layout.equals(that.layout()))
          && this.parameterValues.equals(that.parameterValues());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs one field's hash, in declaration order, so
    // field order affects the result. Example: for title "a" (hash 97), 1 becomes 1000003, and
    // 1000003 XOR 97 is 999970. A null field XORs 0, so the value is only multiplied. The fields
    // used match those in equals, which keeps the hashes of equal objects equal.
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
    h$ ^= (scheduling == null) ? 0 : scheduling.hashCode();
    h$ *= 1000003;
    h$ ^= timezone.hashCode();
    h$ *= 1000003;
    h$ ^= (layout == null) ? 0 : layout.hashCode();
    h$ *= 1000003;
    h$ ^= parameterValues.hashCode();
    return h$;
  }

}
