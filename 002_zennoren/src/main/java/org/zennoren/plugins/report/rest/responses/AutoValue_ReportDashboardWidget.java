/*
 * Immutable description of one dashboard widget for reporting: ids, type, creator, an int cache
 * time, an optional query, time range and position, a list of search filters, a set of streams and
 * a widget config. Every reference component must be non-null, and optional parts are carried as
 * Optional, which is empty when absent. Accessors map the components to explicit JSON names such
 * as dashboard_widget_id and cache_time. equals and hashCode cover all twelve components in the
 * same order, with cacheTime compared as a primitive.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetPositionDTO;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.jspecify.annotations.Nullable;

final class AutoValue_ReportDashboardWidget extends ReportDashboardWidget {

  @NotNull
  private final String dashboardWidgetId;

  @NotNull
  private final String dashboardId;

  private final Optional<String> description;

  @NotNull
  private final String type;

  @NotNull
  private final String creatorUserId;

  /**
   * Being a primitive, cacheTime cannot be null and is not range-checked, so zero or negative
   * values are accepted as given.
   */
  private final int cacheTime;

  private final Optional<BackendQuery> query;

  private final List<UsedSearchFilter> filters;

  private final Optional<TimeRange> timerange;

  private final Set<String> streams;

  @NotNull
  private final WidgetConfigDTO config;

  private final Optional<WidgetPositionDTO> position;

  /**
   * Checks stop at the first null argument, and that argument's name goes into the exception
   * message. cacheTime is assigned without a check because an int cannot be null.
   */
  AutoValue_ReportDashboardWidget(
      @NotNull String dashboardWidgetId,
      @NotNull String dashboardId,
      Optional<String> description,
      @NotNull String type,
      @NotNull String creatorUserId,
      int cacheTime,
      Optional<BackendQuery> query,
      List<UsedSearchFilter> filters,
      Optional<TimeRange> timerange,
      Set<String> streams,
      @NotNull WidgetConfigDTO config,
      Optional<WidgetPositionDTO> position) {
    if (dashboardWidgetId == null) {
      throw new NullPointerException("Null dashboardWidgetId");
    }
    this.dashboardWidgetId = dashboardWidgetId;
    if (dashboardId == null) {
      throw new NullPointerException("Null dashboardId");
    }
    this.dashboardId = dashboardId;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (creatorUserId == null) {
      throw new NullPointerException("Null creatorUserId");
    }
    this.creatorUserId = creatorUserId;
    this.cacheTime = cacheTime;
    if (query == null) {
      throw new NullPointerException("Null query");
    }
    this.query = query;
    if (filters == null) {
      throw new NullPointerException("Null filters");
    }
    this.filters = filters;
    if (timerange == null) {
      throw new NullPointerException("Null timerange");
    }
    this.timerange = timerange;
    if (streams == null) {
      throw new NullPointerException("Null streams");
    }
    this.streams = streams;
    if (config == null) {
      throw new NullPointerException("Null config");
    }
    this.config = config;
    if (position == null) {
      throw new NullPointerException("Null position");
    }
    this.position = position;
  }

  /**
   * Because the property name is given explicitly, renaming the Java accessor does not change the
   * JSON field name.
   */
  @JsonProperty("dashboard_widget_id")
  @NotNull
  @Override
  public String dashboardWidgetId() {
    return dashboardWidgetId;
  }

  @JsonProperty("dashboard_id")
  @NotNull
  @Override
  public String dashboardId() {
    return dashboardId;
  }

  @JsonProperty("description")
  @Override
  public Optional<String> description() {
    return description;
  }

  @JsonProperty("type")
  @NotNull
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("creator_user_id")
  @NotNull
  @Override
  public String creatorUserId() {
    return creatorUserId;
  }

  @JsonProperty("cache_time")
  @Override
  public int cacheTime() {
    return cacheTime;
  }

  @JsonProperty("query")
  @Override
  public Optional<BackendQuery> query() {
    return query;
  }

  @JsonProperty("filters")
  @Override
  public List<UsedSearchFilter> filters() {
    return filters;
  }

  @JsonProperty("timerange")
  @Override
  public Optional<TimeRange> timerange() {
    return timerange;
  }

  @JsonProperty("streams")
  @Override
  public Set<String> streams() {
    return streams;
  }

  @JsonProperty("config")
  @NotNull
  @Override
  public WidgetConfigDTO config() {
    return config;
  }

  @JsonProperty("position")
  @Override
  public Optional<WidgetPositionDTO> position() {
    return position;
  }

  @Override
  public String toString() {
    return "ReportDashboardWidget{"
        + "dashboardWidgetId=" + dashboardWidgetId + ", "
        + "dashboardId=" + dashboardId + ", "
        + "description=" + description + ", "
        + "type=" + type + ", "
        + "creatorUserId=" + creatorUserId + ", "
        + "cacheTime=" + cacheTime + ", "
        + "query=" + query + ", "
        + "filters=" + filters + ", "
        + "timerange=" + timerange + ", "
        + "streams=" + streams + ", "
        + "config=" + config + ", "
        + "position=" + position
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ReportDashboardWidget implementation qualifies, and its values are read through
    // accessors. Optional.equals treats two empty values as equal, so two widgets with no
    // description match on that field.
    if (o instanceof ReportDashboardWidget) {
      ReportDashboardWidget that = (ReportDashboardWidget) o;
      return this.dashboardWidgetId.equals(that.dashboardWidgetId())
          && this.dashboardId.equals(that.dashboardId())
          && this.description.equals(that.description())
          && this.type.equals(that.type())
          && this.creatorUserId.equals(that.creatorUserId())
          && this.cacheTime == that.cacheTime()
          && this.query.equals(that.query())
          && this.filters.equals(that.filters())
          && this.timerange.equals(that.timerange())
          && this.streams.equals(that.streams())
          && this.config.equals(that.config())
          && this.position.equals(that.position());
    }
    return false;
  }

  /**
   * cacheTime is XORed in as its raw int value. With cacheTime 0, the value after the preceding
   * multiply is left unchanged.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dashboardWidgetId.hashCode();
    h$ *= 1000003;
    h$ ^= dashboardId.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= creatorUserId.hashCode();
    h$ *= 1000003;
    h$ ^= cacheTime;
    h$ *= 1000003;
    h$ ^= query.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    h$ *= 1000003;
    h$ ^= timerange.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    h$ *= 1000003;
    h$ ^= config.hashCode();
    h$ *= 1000003;
    h$ ^= position.hashCode();
    return h$;
  }

}
