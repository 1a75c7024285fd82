package org.zennoren.plugins.securityapp.investigations.searchtype;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.SearchTypeEntity;
import org.graylog2.database.filtering.AttributeFilter;
import org.zennoren.plugins.views.search.Filter;
import org.zennoren.plugins.views.search.engine.BackendQuery;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.timeranges.DerivedTimeRange;

/**
 * The investigations list search type as a content pack carries it, with its streams named by their
 * content pack ids.
 */
@JsonTypeName(InvestigationsList.NAME)
public record InvestigationsListEntity(@JsonProperty("id") String id,
                                       @JsonProperty("type") String type,
                                       @JsonProperty("name") @Nullable String name,
                                       @JsonProperty("timerange") @Nullable DerivedTimeRange timerange,
                                       @JsonProperty("query") @Nullable BackendQuery query,
                                       @JsonProperty("streams") Set<String> streams,
                                       @JsonProperty("filter") @Nullable Filter filter,
                                       @JsonProperty("filters") List<UsedSearchFilter> filters,
                                       @JsonProperty("page") int page,
                                       @JsonProperty("per_page") int perPage,
                                       @JsonProperty("attributes") List<AttributeFilter> attributes,
                                       @JsonProperty("sort") @Nullable InvestigationsList.SortConfig sort) implements SearchTypeEntity {
}
