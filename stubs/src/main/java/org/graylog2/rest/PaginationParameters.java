// Stand-in for the host server's pagination query parameters: the server that loads the plug-ins is not part of this project.
package org.graylog2.rest;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** page (from 1), per_page, query, sort and order of a paged list request. */
public class PaginationParameters {
    @QueryParam("page")
    @DefaultValue("1")
    private int page = 1;

    @QueryParam("per_page")
    @DefaultValue("50")
    private int perPage = 50;

    @QueryParam("query")
    @DefaultValue("")
    private String query = "";

    @QueryParam("sort")
    private String sortBy;

    @QueryParam("order")
    @DefaultValue("asc")
    private String order = "asc";

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public String getQuery() {
        return query;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getOrder() {
        return order;
    }
}
