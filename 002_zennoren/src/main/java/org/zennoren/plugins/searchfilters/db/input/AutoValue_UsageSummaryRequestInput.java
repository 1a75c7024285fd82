/*
 * Immutable value with the parameters of a usage-summary request: filter id, an optional Mongo
 * query, an optional view type and the summary type. The constructor rejects null for the two
 * required fields, and equals, hashCode and toString use all four.
 */
package org.zennoren.plugins.searchfilters.db.input;

import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

final class AutoValue_UsageSummaryRequestInput extends UsageSummaryRequestInput {

  private final String searchFilterId;

  private final @Nullable BsonDocument mongoQuery;

  private final @Nullable SearchFilterUsageType viewType;

  private final UsageSummaryType usageSummaryType;

  AutoValue_UsageSummaryRequestInput(
      String searchFilterId,
      @Nullable BsonDocument mongoQuery,
      @Nullable SearchFilterUsageType viewType,
      UsageSummaryType usageSummaryType) {
    // searchFilterId and usageSummaryType throw NullPointerException when null; the two nullable
    // fields are stored as given.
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
  public String toString() {
    return "UsageSummaryRequestInput{"
        + "searchFilterId=" + searchFilterId
        + ", mongoQuery=" + mongoQuery
        + ", viewType=" + viewType
        + ", usageSummaryType=" + usageSummaryType
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equality goes through the accessors of any UsageSummaryRequestInput, and both-null counts as
    // equal for the nullable fields.
    if (o instanceof UsageSummaryRequestInput) {
      UsageSummaryRequestInput that = (UsageSummaryRequestInput) o;
      return this.searchFilterId.equals(that.searchFilterId())
          && (this.mongoQuery == null ? that.mongoQuery() == null : this.mongoQuery.equals(that.mongoQuery()))
          && (this.viewType == null ? that.viewType() == null : this.viewType.equals(that.viewType()))
          && this.usageSummaryType.equals(that.usageSummaryType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same scheme as the details input: multiply by 1000003, then XOR in each field's hash in
    // order, with null adding 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.searchFilterId.hashCode();
    h$ *= 1000003;
    h$ ^= (this.mongoQuery == null) ? 0 : this.mongoQuery.hashCode();
    h$ *= 1000003;
    h$ ^= (this.viewType == null) ? 0 : this.viewType.hashCode();
    h$ *= 1000003;
    h$ ^= this.usageSummaryType.hashCode();
    return h$;
  }

}
