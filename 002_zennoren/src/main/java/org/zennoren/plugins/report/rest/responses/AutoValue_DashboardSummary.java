/*
 * Immutable value holding a dashboard's id, title and search id, plus widget summaries grouped
 * under string keys and an optional query title for each key. Jackson reads it through the
 * annotated accessors. The constructor rejects a null for any of the five components, so equals,
 * hashCode and toString can use every field without null checks. Equality accepts any
 * DashboardSummary and reads the other object's values through its accessors rather than its
 * fields.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_DashboardSummary extends DashboardSummary {

  private final String id;

  private final String title;

  private final String searchId;

  private final Map<String, Set<WidgetSummary>> widgets;

  private final Map<String, Optional<String>> queryTitles;

  /**
   * Checks run in parameter order, so when several arguments are null the exception names the
   * first one. Both maps are stored by reference exactly as passed, with no copy made here.
   */
  AutoValue_DashboardSummary(
      String id,
      String title,
      String searchId,
      Map<String, Set<WidgetSummary>> widgets,
      Map<String, Optional<String>> queryTitles) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (searchId == null) {
      throw new NullPointerException("Null searchId");
    }
    this.searchId = searchId;
    if (widgets == null) {
      throw new NullPointerException("Null widgets");
    }
    this.widgets = widgets;
    if (queryTitles == null) {
      throw new NullPointerException("Null queryTitles");
    }
    this.queryTitles = queryTitles;
  }

  @JsonProperty
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public String title() {
    return title;
  }

  @JsonProperty
  @Override
  public String searchId() {
    return searchId;
  }

  /**
   * This returns the same map instance the constructor received. If that map is mutable, later
   * changes to it show up in this object, in equals and in hashCode.
   */
  @JsonProperty
  @Override
  public Map<String, Set<WidgetSummary>> widgets() {
    return widgets;
  }

  @JsonProperty
  @Override
  public Map<String, Optional<String>> queryTitles() {
    return queryTitles;
  }

  @Override
  public String toString() {
    return "DashboardSummary{"
        + "id=" + id + ", "
        + "title=" + title + ", "
        + "searchId=" + searchId + ", "
        + "widgets=" + widgets + ", "
        + "queryTitles=" + queryTitles
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DashboardSummary) {
      DashboardSummary that = (DashboardSummary) o;
      return this.id.equals(that.id())
          && this.title.equals(that.title())
          && this.searchId.equals(that.searchId())
          && this.widgets.equals(that.widgets())
          && this.queryTitles.equals(that.queryTitles());
    }
    return false;
  }

  /**
   * Each step multiplies the running value by 1000003 and then XORs in the next field's hash, so
   * the order of fields matters. For example, exchanging the title and searchId values generally
   * gives a different result.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= searchId.hashCode();
    h$ *= 1000003;
    h$ ^= widgets.hashCode();
    h$ *= 1000003;
    h$ ^= queryTitles.hashCode();
    return h$;
  }

}
