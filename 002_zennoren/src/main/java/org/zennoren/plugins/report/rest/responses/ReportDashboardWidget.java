/*
 * Describes one dashboard widget as a value that Jackson can both read and write. Its identity,
 * query, filters, time range, streams, configuration and position all use the same JSON keys in
 * both directions. The key strings are kept in constants that both the accessors and the
 * @JsonCreator factory use, so incoming and outgoing JSON cannot drift apart. Deserialization goes
 * through create, which hands the values in fixed order to the AutoValue constructor.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.WidgetPositionDTO;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

@AutoValue
@JsonAutoDetect
public abstract class ReportDashboardWidget {
    /**
     * Every key is used twice, on the accessor and on the matching create parameter. Changing a
     * constant renames the key for both reading and writing.
     */
    private static final String FIELD_DASHBOARD_WIDGET_ID = "dashboard_widget_id";
    private static final String FIELD_DASHBOARD_ID = "dashboard_id";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_CREATOR_USER_ID = "creator_user_id";
    private static final String FIELD_CACHE_TIME = "cache_time";
    private static final String FIELD_QUERY = "query";
    /**
     * The only public key. Other code can refer to it, so renaming it affects callers outside this
     * class.
     */
    public static final String FIELD_SEARCH_FILTERS = "filters";
    private static final String FIELD_TIMERANGE = "timerange";
    private static final String FIELD_STREAMS = "streams";
    private static final String FIELD_CONFIG = "config";
    private static final String FIELD_POSITION = "position";

    @JsonProperty(FIELD_DASHBOARD_WIDGET_ID)
    @NotNull
    public abstract String dashboardWidgetId();

    @JsonProperty(FIELD_DASHBOARD_ID)
    @NotNull
    public abstract String dashboardId();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract Optional<String> description();

    @JsonProperty(FIELD_TYPE)
    @NotNull
    public abstract String type();

    @JsonProperty(FIELD_CREATOR_USER_ID)
    @NotNull
    public abstract String creatorUserId();

    /**
     * A primitive int, so this value can never be null, unlike the Optional properties.
     */
    @JsonProperty(FIELD_CACHE_TIME)
    public abstract int cacheTime();

    @JsonProperty(FIELD_QUERY)
    public abstract Optional<BackendQuery> query();

    @JsonProperty(FIELD_SEARCH_FILTERS)
    public abstract List<UsedSearchFilter> filters();

    /**
     * The accessor is named timerange, while the create parameter is timeRange. The shared
     * FIELD_TIMERANGE key keeps the JSON side consistent.
     */
    @JsonProperty(FIELD_TIMERANGE)
    public abstract Optional<TimeRange> timerange();

    @JsonProperty(FIELD_STREAMS)
    public abstract Set<String> streams();

    @JsonProperty(FIELD_CONFIG)
    @NotNull
    public abstract WidgetConfigDTO config();

    /**
     * Bound in create to the widgetPosition parameter. Only the JSON key "position" ties them
     * together.
     */
    @JsonProperty(FIELD_POSITION)
    public abstract Optional<WidgetPositionDTO> position();

    @JsonCreator
    public static ReportDashboardWidget create(
            @JsonProperty(FIELD_DASHBOARD_WIDGET_ID) String dashboardWidgetId,
            @JsonProperty(FIELD_DASHBOARD_ID) String dashboardId,
            @JsonProperty(FIELD_DESCRIPTION) Optional<String> description,
            @JsonProperty(FIELD_TYPE) String type,
            @JsonProperty(FIELD_CREATOR_USER_ID) String creatorUserId,
            @JsonProperty(FIELD_CACHE_TIME) int cacheTime,
            @JsonProperty(FIELD_QUERY) Optional<BackendQuery> query,
            @JsonProperty(FIELD_SEARCH_FILTERS) List<UsedSearchFilter> filters,
            @JsonProperty(FIELD_TIMERANGE) Optional<TimeRange> timeRange,
            @JsonProperty(FIELD_STREAMS) Set<String> streams,
            @JsonProperty(FIELD_CONFIG) WidgetConfigDTO config,
            @JsonProperty(FIELD_POSITION) Optional<WidgetPositionDTO> widgetPosition
    ) {
        return new AutoValue_ReportDashboardWidget(
                dashboardWidgetId,
                dashboardId,
                description,
                type,
                creatorUserId,
                cacheTime,
                query,
                filters,
                timeRange,
                streams,
                config,
                widgetPosition
        );
    }
}
