/*
 * Response body for one page of reports. create takes the query, pagination info, total, sort,
 * order and reports, and the AutoValue implementation holds them for Jackson to write under the
 * property names shown.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.Collection;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.graylog2.database.PaginatedList;

/** A page of report configurations with the query, sort and order it was made with. */
@JsonAutoDetect
@AutoValue
public abstract class ReportPageList {
    /**
     * Query, sort and order are nullable, so a request that gives none of them still builds a
     * page.
     */
    @JsonProperty("query")
    @Nullable
    public abstract String query();

    @JsonProperty("pagination")
    public abstract PaginatedList.PaginationInfo paginationInfo();

    /**
     * Stored separately from the pagination info. Its value is whatever the caller of create
     * passes.
     */
    @JsonProperty("total")
    public abstract long total();

    @JsonProperty("sort")
    @Nullable
    public abstract String sort();

    @JsonProperty("order")
    @Nullable
    public abstract String order();

    /**
     * Held as passed, without a copy.
     */
    @JsonProperty("reports")
    public abstract Collection<ReportConfiguration> reports();

    /**
     * Arguments go to the generated constructor in accessor order. That constructor rejects null
     * for paginationInfo and reports, since they are not nullable.
     */
    public static ReportPageList create(@Nullable String query, PaginatedList.PaginationInfo paginationInfo, long total,
                                        @Nullable String sort, @Nullable String order, Collection<ReportConfiguration> reports) {
        return new AutoValue_ReportPageList(query, paginationInfo, total, sort, order, reports);
    }
}
