/*
 * Immutable page of report configurations, together with the query, pagination info, total count,
 * sort field and order that produced it. query, sort and order may be null. For those three,
 * equals compares null-safely and hashCode counts a null as 0. The pagination info is serialized
 * under the name pagination, and the other properties keep their own names.
 */
package org.zennoren.plugins.report.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import javax.annotation.Nullable;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.graylog2.database.PaginatedList;

final class AutoValue_ReportPageList extends ReportPageList {

  /**
   * This field uses javax.annotation.Nullable. The equals parameter uses the jspecify annotation,
   * fully qualified so it does not clash with this import.
   */
  @Nullable
  private final String query;

  private final PaginatedList.PaginationInfo paginationInfo;

  private final long total;

  @Nullable
  private final String sort;

  @Nullable
  private final String order;

  private final Collection<ReportConfiguration> reports;

  /**
   * Only paginationInfo and reports are required. The three nullable strings and the long total
   * are stored as given, with no checks.
   */
  AutoValue_ReportPageList(
      @Nullable String query,
      PaginatedList.PaginationInfo paginationInfo,
      long total,
      @Nullable String sort,
      @Nullable String order,
      Collection<ReportConfiguration> reports) {
    this.query = query;
    if (paginationInfo == null) {
      throw new NullPointerException("Null paginationInfo");
    }
    this.paginationInfo = paginationInfo;
    this.total = total;
    this.sort = sort;
    this.order = order;
    if (reports == null) {
      throw new NullPointerException("Null reports");
    }
    this.reports = reports;
  }

  @JsonProperty("query")
  @Nullable
  @Override
  public String query() {
    return query;
  }

  @JsonProperty("pagination")
  @Override
  public PaginatedList.PaginationInfo paginationInfo() {
    return paginationInfo;
  }

  @JsonProperty("total")
  @Override
  public long total() {
    return total;
  }

  @JsonProperty("sort")
  @Nullable
  @Override
  public String sort() {
    return sort;
  }

  @JsonProperty("order")
  @Nullable
  @Override
  public String order() {
    return order;
  }

  @JsonProperty("reports")
  @Override
  public Collection<ReportConfiguration> reports() {
    return reports;
  }

  @Override
  public String toString() {
    return "ReportPageList{"
        + "query=" + query + ", "
        + "paginationInfo=" + paginationInfo + ", "
        + "total=" + total + ", "
        + "sort=" + sort + ", "
        + "order=" + order + ", "
        + "reports=" + reports
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportPageList) {
      ReportPageList that = (ReportPageList) o;
      // For each nullable field, two nulls count as equal and a null never equals a non-null
      // value. For example, a sort of null against a sort of "title" gives false.
      return (this.query == null ? that.query() == null : this.query.equals(that.query()))
          && this.paginationInfo.equals(that.paginationInfo())
          && this.total == that.total()
          && (this.sort == null ? that.sort() == null : this.sort.equals(that.sort()))
          && (this.order == null ? that.order() == null : this.order.equals(that.order()))
          && this.reports.equals(that.reports());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null query contributes 0, so two pages whose queries are both null hash alike, which keeps
    // hashCode consistent with equals.
    h$ ^= (query == null) ? 0 : query.hashCode();
    h$ *= 1000003;
    h$ ^= paginationInfo.hashCode();
    h$ *= 1000003;
    // Folds the long total into an int by XORing its high and low 32 bits. A total of 3 therefore
    // contributes 3.
    h$ ^= (int) ((total >>> 32) ^ total);
    h$ *= 1000003;
    h$ ^= (sort == null) ? 0 : sort.hashCode();
    h$ *= 1000003;
    h$ ^= (order == null) ? 0 : order.hashCode();
    h$ *= 1000003;
    // reports is a Collection, so its equality follows the concrete type passed in. Two Lists
    // compare element by element in order, while a List never equals a Set.
    h$ ^= reports.hashCode();
    return h$;
  }

}
