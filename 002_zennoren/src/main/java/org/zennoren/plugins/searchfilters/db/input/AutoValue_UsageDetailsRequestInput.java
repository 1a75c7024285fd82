/*
 * Immutable value holding the parameters of a paginated usage-details request: filter id, an
 * optional Mongo query and view type, summary type, page, page size, sort field and order. The
 * constructor checks the required fields, and equals, hashCode and toString cover all eight.
 */
package org.zennoren.plugins.searchfilters.db.input;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

final class AutoValue_UsageDetailsRequestInput extends UsageDetailsRequestInput {

  private final String searchFilterId;

  private final @Nullable BsonDocument mongoQuery;

  private final @Nullable SearchFilterUsageType viewType;

  private final UsageSummaryType usageSummaryType;

  private final int page;

  private final int perPage;

  private final String sortField;

  private final String order;

  AutoValue_UsageDetailsRequestInput(
      String searchFilterId,
      @Nullable BsonDocument mongoQuery,
      @Nullable SearchFilterUsageType viewType,
      UsageSummaryType usageSummaryType,
      int page,
      int perPage,
      String sortField,
      String order) {
    // searchFilterId, usageSummaryType, sortField and order fail fast with NullPointerException.
    // mongoQuery and viewType may be null and are stored as given.
    if (searchFilterId == null) {
      throw new NullPointerException("Null searchFilterId");
    }
    this.searchFilterId = searchFilterId;
    this.mongoQuery = mongoQuery;
    this.viewType = viewType;
    if (usageSummaryType == null) {
      throw new NullPointerException("Null usageSummaryType");
    }
    this.usageSummaryType = usageSummaryType;
    // page and perPage are stored without range checks, so zero or negative values are accepted
    // here.
    this.page = page;
    this.perPage = perPage;
    if (sortField == null) {
      throw new NullPointerException("Null sortField");
    }
    this.sortField = sortField;
    if (order == null) {
      throw new NullPointerException("Null order");
    }
    this.order = order;
  }

  @Override
  public String searchFilterId() {
    return searchFilterId;
  }

  @Nullable
  @Override
  public BsonDocument mongoQuery() {
    return mongoQuery;
  }

  @Nullable
  @Override
  public SearchFilterUsageType viewType() {
    return viewType;
  }

  @Override
  public UsageSummaryType usageSummaryType() {
    return usageSummaryType;
  }

  @Override
  public int page() {
    return page;
  }

  @Override
  public int perPage() {
    return perPage;
  }

  @Override
  public String sortField() {
    return sortField;
  }

  @Override
  public String order() {
    return order;
  }

  @Override
  public String toString() {
    return "UsageDetailsRequestInput{"
        + "searchFilterId=" + searchFilterId
        + ", mongoQuery=" + mongoQuery
        + ", viewType=" + viewType
        + ", usageSummaryType=" + usageSummaryType
        + ", page=" + page
        + ", perPage=" + perPage
        + ", sortField=" + sortField
        + ", order=" + order
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through its accessors, so any UsageDetailsRequestInput with the
    // same values counts as equal, not only this class.
    if (o instanceof UsageDetailsRequestInput) {
      UsageDetailsRequestInput that = (UsageDetailsRequestInput) o;
      // A nullable field matches when both sides are null; the two ints are compared with ==.
      return this.searchFilterId.equals(that.searchFilterId())
          && (this.mongoQuery == null ? that.mongoQuery() == null : this.mongoQuery.equals(that.mongoQuery()))
          && (this.viewType == null ? that.viewType() == null : this.viewType.equals(that.viewType()))
          && this.usageSummaryType.equals(that.usageSummaryType())
          && this.page == that.page()
          && this.perPage == that.perPage()
          && this.sortField.equals(that.sortField())
          && this.order.equals(that.order());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash. A null contributes 0 and an int is its own hash; int overflow wraps. Changing
    // the field order changes the resulting values.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.searchFilterId.hashCode();
    h$ *= 1000003;
    h$ ^= (this.mongoQuery == null) ? 0 : this.mongoQuery.hashCode();
    h$ *= 1000003;
    h$ ^= (this.viewType == null) ? 0 : this.viewType.hashCode();
    h$ *= 1000003;
    h$ ^= this.usageSummaryType.hashCode();
    h$ *= 1000003;
    h$ ^= this.page;
    h$ *= 1000003;
    h$ ^= this.perPage;
    h$ *= 1000003;
    h$ ^= this.sortField.hashCode();
    h$ *= 1000003;
    h$ ^= this.order.hashCode();
    return h$;
  }

}
