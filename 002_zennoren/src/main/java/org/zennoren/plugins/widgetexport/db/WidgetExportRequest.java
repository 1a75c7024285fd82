/*
 * Describes a request to export one widget's results. It records which search and search type the
 * widget belongs to, who created the request and when, and the query, filters, time range, streams
 * and widget configuration to apply. The record maps to MongoDB and JSON through the FIELD_
 * constants. The type field selects which widget configuration class the config field is read
 * into.
 */
package org.zennoren.plugins.widgetexport.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.enterprise.search.widget.LogViewConfigDTO;
import org.zennoren.plugins.securityapp.investigations.widget.InvestigationsWidgetConfigDTO;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.WidgetConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.aggregation.AggregationConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.events.EventsWidgetConfigDTO;
import org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO;
import org.graylog2.database.MongoEntity;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

public record WidgetExportRequest(@Nullable @ObjectId @Id @JsonProperty("id") String id,
                                  @JsonProperty(FIELD_CREATED_AT) DateTime createdAt,
                                  @JsonProperty(FIELD_SEARCH_ID) @NotNull String searchId,
                                  @JsonProperty(FIELD_SEARCH_TYPE_ID) @NotNull String searchTypeId,
                                  @JsonProperty(FIELD_TYPE) @NotNull String type,
                                  @JsonProperty(FIELD_CREATOR_USER_ID) @NotNull String creatorUserId,
                                  @JsonProperty(FIELD_QUERY) Optional<BackendQuery> query,
                                  @JsonProperty(FIELD_SEARCH_FILTERS) List<UsedSearchFilter> filters,
                                  @JsonProperty(FIELD_TIMERANGE) Optional<TimeRange> timerange,
                                  @JsonProperty(FIELD_STREAMS) Set<String> streams,
                                  @JsonProperty(FIELD_CONFIG) @JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
                                                                              include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
                                                                              property = FIELD_TYPE)
                                  @JsonSubTypes({
                                                        /**
                                                         * With EXTERNAL_PROPERTY the subtype name is read
                                                         * from the sibling type field, so a document with
                                                         * type "events" has its config read as
                                                         * EventsWidgetConfigDTO; a type not in this list has
                                                         * no config class to map to.
                                                         */
                                                        @JsonSubTypes.Type(value = AggregationConfigDTO.class, name = "aggregation"),
                                                        @JsonSubTypes.Type(value = EventsWidgetConfigDTO.class, name = "events"),
                                                        @JsonSubTypes.Type(value = MessageListConfigDTO.class, name = "messages"),
                                                        @JsonSubTypes.Type(value = LogViewConfigDTO.class, name = "logs"),
                                                        @JsonSubTypes.Type(value = InvestigationsWidgetConfigDTO.class, name = "investigations")
                                          }) @NotNull WidgetConfigDTO config) implements MongoEntity {
    // These names are the JSON and MongoDB keys of the matching components; the id component uses
    // the literal "id" instead.
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_SEARCH_ID = "search_id";
    public static final String FIELD_SEARCH_TYPE_ID = "search_type_id";
    // FIELD_TYPE names both the stored type component and the discriminator for config, so
    // changing it changes both at once.
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CREATOR_USER_ID = "creator_user_id";
    public static final String FIELD_QUERY = "query";
    public static final String FIELD_SEARCH_FILTERS = "filters";
    public static final String FIELD_TIMERANGE = "timerange";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_CONFIG = "config";
}
