/*
 * Export request naming the fields to include, a limit, and the attribute filters and sorts to
 * apply. @JsonProperty binds each component to its JSON key, for example exportedFieldNames to
 * "exported_field_names".
 */
package org.zennoren.plugins.securityapp.investigations.rest.export;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.views.search.searchtypes.Sort;
import org.graylog2.database.filtering.AttributeFilter;

public record InvestigationsExportRequest(@JsonProperty("exported_field_names") List<String> exportedFieldNames,
                                          @JsonProperty("limit") int limit,
                                          @JsonProperty("filters") List<AttributeFilter> filters,
                                          @JsonProperty("sorts") List<Sort> sorts) {
}
