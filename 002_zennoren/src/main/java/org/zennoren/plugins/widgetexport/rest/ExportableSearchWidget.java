/*
 * Describes the JSON body for exporting a widget backed by a saved search, bound by Jackson into
 * an immutable record. The parent interface routes input here when widget_type is
 * "exportable_search_widget". The record's type component then acts as an external type id that
 * chooses the concrete class of the config object. The FIELD_ constants give the JSON names, and
 * the annotations reference them so the field names and the Jackson mapping stay in one place.
 */
package org.zennoren.plugins.widgetexport.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.enterprise.search.widget.LogViewConfigDTO;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.securityapp.investigations.widget.InvestigationsWidgetConfigDTO;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.aggregation.AggregationConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.events.EventsWidgetConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTimeZone;

/**
 * The NotNull marks take effect only when bean validation is run on the bound record. Components
 * without that mark, such as timezone, parameterValues, filters and streams, may come through as
 * null when the input leaves them out.
 */
public record ExportableSearchWidget(
        @JsonProperty(ExportableWidget.WIDGET_TYPE) String widgetType,
        @JsonProperty("orientation") Optional<ReportLayout.Orientation> orientation,
        @JsonProperty(ExportableWidget.POSITION) Optional<PositionalData> position,
        @JsonProperty(ExportableSearchWidget.FIELD_SEARCH_ID) @NotNull String searchId,
        @JsonProperty(ExportableSearchWidget.FIELD_QUERY_ID) @NotNull String queryId,
        @JsonProperty(ExportableSearchWidget.FIELD_SEARCH_TYPE_ID) @NotNull String searchTypeId,
        @JsonProperty(ExportableSearchWidget.FIELD_TYPE) @NotNull String type,
        @JsonProperty(ExportableSearchWidget.FIELD_TIMEZONE) DateTimeZone timezone,
        @JsonProperty(ExportableSearchWidget.FIELD_PARAM_VALUES) Map<String, Parameter.Binding> parameterValues,
        @JsonProperty(ExportableSearchWidget.FIELD_CREATOR_USER_ID) @NotNull String creatorUserId,
        @JsonProperty(ExportableSearchWidget.FIELD_QUERY) Optional<BackendQuery> query,
        @JsonProperty(ExportableSearchWidget.FIELD_SEARCH_FILTERS) List<UsedSearchFilter> filters,
        @JsonProperty(ExportableSearchWidget.FIELD_TIMERANGE) Optional<TimeRange> timerange,
        @JsonProperty(ExportableSearchWidget.FIELD_STREAMS) Set<String> streams,
        @JsonProperty(ExportableSearchWidget.FIELD_CONFIG)
        @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = ExportableSearchWidget.FIELD_TYPE)
        @JsonSubTypes({
                /**
                 * The config class comes from the sibling "type" property, not from inside config.
                 * For example, input with "type": "events" reads config as EventsWidgetConfigDTO
                 * and "logs" reads it as LogViewConfigDTO. A type value not listed here has no
                 * config class mapped to it.
                 */
                @JsonSubTypes.Type(name = "aggregation", value = AggregationConfigDTO.class),
                @JsonSubTypes.Type(name = "events", value = EventsWidgetConfigDTO.class),
                @JsonSubTypes.Type(name = "messages", value = MessageListConfigDTO.class),
                @JsonSubTypes.Type(name = "logs", value = LogViewConfigDTO.class),
                @JsonSubTypes.Type(name = "investigations", value = InvestigationsWidgetConfigDTO.class)
        })
        @NotNull WidgetConfigDTO config
) implements ExportableWidget {

    // Discriminator value in widget_type that makes the ExportableWidget base type bind to this
    // record; it must equal the name registered there.
    public static final String TYPE_NAME = "exportable_search_widget";
    public static final String FIELD_SEARCH_ID = "search_id";
    public static final String FIELD_QUERY_ID = "query_id";
    public static final String FIELD_SEARCH_TYPE_ID = "search_type_id";
    public static final String FIELD_TIMEZONE = "timezone";
    public static final String FIELD_PARAM_VALUES = "parameter_values";
    // Serves twice: as the JSON name of the type component, and as the external type id that
    // selects the config subtype above.
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CREATOR_USER_ID = "creator_user_id";
    public static final String FIELD_QUERY = "query";
    public static final String FIELD_SEARCH_FILTERS = "filters";
    public static final String FIELD_TIMERANGE = "timerange";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_CONFIG = "config";
}
