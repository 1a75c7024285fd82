/*
 * Immutable reference to one widget on a dashboard, given by dashboard id and widget id, with an
 * optional title, description and height. All five constructor arguments are required. A null id,
 * or a null Optional, throws NullPointerException, so absence must be passed as Optional.empty.
 * Each accessor carries a bare @JsonProperty, so its JSON key comes from the method name rather
 * than a snake_case name.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_ReportWidgetReference extends ReportWidgetReference {

  private final String dashboardId;

  private final String widgetId;

  private final Optional<String> title;

  private final Optional<String> description;

  private final Optional<Integer> height;

  AutoValue_ReportWidgetReference(
      String dashboardId,
      String widgetId,
      Optional<String> title,
      Optional<String> description,
      Optional<Integer> height) {
    // The checks run in parameter order, so the exception names the first null argument:
    // dashboardId, then widgetId, title, description, height.
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
    if (widgetId == null) {
      throw new NullPointerException("Null widgetId");
    }
    this.widgetId = widgetId;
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
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty
  @Override
  public String widgetId() {
    return widgetId;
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
    return "ReportWidgetReference{"
        + "dashboardId=" + dashboardId + ", "
        + "widgetId=" + widgetId + ", "
        + "title=" + title + ", "
        + "description=" + description + ", "
        + "height=" + height
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportWidgetReference) {
      ReportWidgetReference that = (ReportWidgetReference) o;
      // Every field is non-null, so each is compared with plain equals. Optional.equals treats two
      // empty values as equal, and height compares the boxed Integer values inside.
      return this.dashboardId.equals(that.dashboardId())
          && this.widgetId.equals(that.widgetId())
          && this.title.equals(that.title())
          && this.description.equals(that.description())
          && this.height.equals(that.height());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds the five field hashes in order, multiplying by 1000003 before each XOR. An empty
    // Optional still gives a fixed hash, so no null branch is needed.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= widgetId.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= height.hashCode();
    return h$;
  }

}
