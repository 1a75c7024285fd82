/*
 * Holds one page of search filters together with the query, pagination data, total count, sort
 * field and sort order that produced it, as an immutable value. The accessors carry Jackson
 * property names, so the object serializes to JSON with the keys query, pagination, total, sort,
 * order and filters. The constructor rejects a null paginationInfo or filters, while query, sort
 * and order may be null. equals and hashCode take all six fields into account, and a nullable
 * field matches only when both sides are null or equal.
 */
package org.zennoren.plugins.searchfilters.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import javax.annotation.Nullable;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.graylog2.database.PaginatedList;

final class AutoValue_SearchFilterPageListResponse extends SearchFilterPageListResponse {
  @Nullable
  private final String query;

  private final PaginatedList.PaginationInfo paginationInfo;

  private final long total;

  @Nullable
  private final String sort;

  @Nullable
  private final String order;

  /**
   * Stored exactly as passed in, with no copy made in this class, so later changes to the caller's
   * collection show through filters().
   */
  private final Collection<SearchFilter> filters;

  /**
   * paginationInfo and filters are checked for null before they are assigned, so an instance never
   * holds a null in either of them.
   */
  AutoValue_SearchFilterPageListResponse(
      @Nullable String query,
      PaginatedList.PaginationInfo paginationInfo,
      long total,
      @Nullable String sort,
      @Nullable String order,
      Collection<SearchFilter> filters) {
    this.query = query;
    if (paginationInfo == null) {
      throw new NullPointerException("Null paginationInfo");
    }
    this.paginationInfo = paginationInfo;
    this.total = total;
    this.sort = sort;
    this.order = order;
    if (filters == null) {
      throw new NullPointerException("Null filters");
    }
    this.filters = filters;
  }

  @JsonProperty(value = "query")
  @Nullable
  @Override
  public String query() {
    return query;
  }

  /**
   * The JSON key is "pagination", not the accessor name paginationInfo.
   */
  @JsonProperty(value = "pagination")
  @Override
  public PaginatedList.PaginationInfo paginationInfo() {
    return paginationInfo;
  }

  @JsonProperty(value = "total")
  @Override
  public long total() {
    return total;
  }

  @JsonProperty(value = "sort")
  @Nullable
  @Override
  public String sort() {
    return sort;
  }

  @JsonProperty(value = "order")
  @Nullable
  @Override
  public String order() {
    return order;
  }

  @JsonProperty(value = "filters")
  @Override
  public Collection<SearchFilter> filters() {
    return filters;
  }

  @Override
  public String toString() {
    return "SearchFilterPageListResponse{"
        + "query=" + query + ", "
        + "paginationInfo=" + paginationInfo + ", "
        + "total=" + total + ", "
        + "sort=" + sort + ", "
        + "order=" + order + ", "
        + "filters=" + filters
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any SearchFilterPageListResponse, not only this class, and reads the other side
    // through its accessors. Another implementation holding the same six values therefore compares
    // equal.
    if (o instanceof SearchFilterPageListResponse) {
      SearchFilterPageListResponse that = (SearchFilterPageListResponse) o;
      return (this.query == null ? that.query() == null : this.query.equals(that.query()))
           && this.paginationInfo.equals(that.paginationInfo())
           && this.total == that.total()
           && (this.sort == null ? that.sort() == null : this.sort.equals(that.sort()))
           && (this.order == null ? that.order() == null : this.order.equals(that.order()))
           && this.filters.equals(that.filters());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each field in declaration order, multiplies and then XORs in that
    // field's hash, with a null field adding 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (query == null) ? 0 : query.hashCode();
    h$ *= 1000003;
    h$ ^= paginationInfo.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit total into an int by XORing its high and low halves, for example a total of
    // 5 contributes 5.
    h$ ^= (int) ((total >>> 32) ^ total);
    h$ *= 1000003;
    h$ ^= (sort == null) ? 0 : sort.hashCode();
    h$ *= 1000003;
    h$ ^= (order == null) ? 0 : order.hashCode();
    h$ *= 1000003;
    h$ ^= filters.hashCode();
    return h$;
  }
}
