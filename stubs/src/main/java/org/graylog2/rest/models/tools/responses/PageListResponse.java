// Stand-in for the host server's paged list response: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest.models.tools.responses;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

import java.util.List;

/** A page of entities as the REST API returns it, with the list's attributes and defaults. */
public record PageListResponse<T>(@JsonProperty("query") String query,
                                  @JsonProperty("pagination") PaginatedList.PaginationInfo paginationInfo,
                                  @JsonProperty("total") long total,
                                  @JsonProperty("sort") String sort,
                                  @JsonProperty("order") String order,
                                  @JsonProperty("elements") List<T> elements,
                                  @JsonProperty("attributes") List<EntityAttribute> attributes,
                                  @JsonProperty("defaults") EntityDefaults defaults) {
    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, String order, List<T> elements,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return new PageListResponse<>(query, paginationInfo, total, sort, order, elements, attributes, defaults);
    }

    /** From a page of the list; total counts the whole result. */
    public static <T> PageListResponse<T> create(String query, PaginatedList<T> page, String sort, String order,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return create(query, page.pagination(), page.pagination().total(), sort, order, page.delegate(), attributes, defaults);
    }

    /** The order as the REST API writes it: "asc" or "desc". */
    public static <T> PageListResponse<T> create(String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                                 String sort, org.graylog2.rest.models.SortOrder order, List<T> elements,
                                                 List<EntityAttribute> attributes, EntityDefaults defaults) {
        return create(query, paginationInfo, total, sort, order == org.graylog2.rest.models.SortOrder.DESCENDING ? "desc" : "asc",
                elements, attributes, defaults);
    }
}
