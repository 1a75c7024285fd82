/*
 * Immutable bulk retrieval request for an external data lake, made of a data lake id, a set of
 * field filters, the operator joining them, a type string and a table name. The nested Builder
 * collects the five values through setters that reject null. Its build() checks that every value
 * was set before it calls the private constructor. Accessors carry the JSON property names, and
 * equals and hashCode compare all five values.
 */
package org.zennoren.plugins.datalake.externaldatalake.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.jspecify.annotations.Nullable;

final class AutoValue_ExternalDataLakeBulkRetrievalRequest extends ExternalDataLakeBulkRetrievalRequest {

  private final String dataLakeId;

  private final Set<RetrievalFilter> retrievalFieldFilters;

  private final RetrievalFilter.Operator operator;

  private final String type;

  private final String table;

  /**
   * Private, so instances come only through Builder.build(), which has already rejected nulls; the
   * filter set is stored as given, so it is the same object the builder received.
   */
  private AutoValue_ExternalDataLakeBulkRetrievalRequest(
      String dataLakeId,
      Set<RetrievalFilter> retrievalFieldFilters,
      RetrievalFilter.Operator operator,
      String type,
      String table) {
    this.dataLakeId = dataLakeId;
    this.retrievalFieldFilters = retrievalFieldFilters;
    this.operator = operator;
    this.type = type;
    this.table = table;
  }

  @JsonProperty("data_lake_id")
  @Override
  public String dataLakeId() {
    return dataLakeId;
  }

  /**
   * Serialized under field_filters; when the builder starts from create() and no filters are
   * given, this is the immutable empty Set.of().
   */
  @JsonProperty("field_filters")
  @Override
  public Set<RetrievalFilter> retrievalFieldFilters() {
    return retrievalFieldFilters;
  }

  @JsonProperty("operator")
  @Override
  public RetrievalFilter.Operator operator() {
    return operator;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "table", required = true)
  @Override
  public String table() {
    return table;
  }

  @Override
  public String toString() {
    // Gives, for example, ExternalDataLakeBulkRetrievalRequest{dataLakeId=lake1,
    // retrievalFieldFilters=[], operator=AND, type=EXTERNAL, table=orders}.
    return "ExternalDataLakeBulkRetrievalRequest{"
        + "dataLakeId=" + dataLakeId + ", "
        + "retrievalFieldFilters=" + retrievalFieldFilters + ", "
        + "operator=" + operator + ", "
        + "type=" + type + ", "
        + "table=" + table
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ExternalDataLakeBulkRetrievalRequest and reads it through its accessors, so
    // equality depends on the five values, not on the concrete class; no null checks are needed
    // because every field is non-null.
    if (o instanceof ExternalDataLakeBulkRetrievalRequest) {
      ExternalDataLakeBulkRetrievalRequest that = (ExternalDataLakeBulkRetrievalRequest) o;
      return this.dataLakeId.equals(that.dataLakeId())
          && this.retrievalFieldFilters.equals(that.retrievalFieldFilters())
          && this.operator.equals(that.operator())
          && this.type.equals(that.type())
          && this.table.equals(that.table());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // that property's hash, letting int overflow wrap; after the first step h$ is 1000003 XOR
    // dataLakeId's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dataLakeId.hashCode();
    h$ *= 1000003;
    h$ ^= retrievalFieldFilters.hashCode();
    h$ *= 1000003;
    h$ ^= operator.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= table.hashCode();
    return h$;
  }

  /**
   * Fields stay null until their setter runs, which is how build() finds the properties that were
   * never set.
   */
  static final class Builder extends ExternalDataLakeBulkRetrievalRequest.Builder {
    private @Nullable String dataLakeId;
    private @Nullable Set<RetrievalFilter> retrievalFieldFilters;
    private RetrievalFilter.@Nullable Operator operator;
    private @Nullable String type;
    private @Nullable String table;
    Builder() {
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest.Builder dataLakeId(String dataLakeId) {
      // Each setter throws NullPointerException at once on null and returns this for chaining;
      // calling it again overwrites the earlier value.
      if (dataLakeId == null) {
        throw new NullPointerException("Null dataLakeId");
      }
      this.dataLakeId = dataLakeId;
      return this;
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest.Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters) {
      if (retrievalFieldFilters == null) {
        throw new NullPointerException("Null retrievalFieldFilters");
      }
      this.retrievalFieldFilters = retrievalFieldFilters;
      return this;
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest.Builder operator(RetrievalFilter.Operator operator) {
      if (operator == null) {
        throw new NullPointerException("Null operator");
      }
      this.operator = operator;
      return this;
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest.Builder table(String table) {
      if (table == null) {
        throw new NullPointerException("Null table");
      }
      this.table = table;
      return this;
    }
    @Override
    public ExternalDataLakeBulkRetrievalRequest build() {
      // Names each unset property in declaration order with a leading space, for example "Missing
      // required properties: dataLakeId table"; create() presets type, operator and filters, so
      // those two are the usual gaps.
      if (this.dataLakeId == null
          || this.retrievalFieldFilters == null
          || this.operator == null
          || this.type == null
          || this.table == null) {
        StringBuilder missing = new StringBuilder();
        if (this.dataLakeId == null) {
          missing.append(" dataLakeId");
        }
        if (this.retrievalFieldFilters == null) {
          missing.append(" retrievalFieldFilters");
        }
        if (this.operator == null) {
          missing.append(" operator");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.table == null) {
          missing.append(" table");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ExternalDataLakeBulkRetrievalRequest(
          this.dataLakeId,
          this.retrievalFieldFilters,
          this.operator,
          this.type,
          this.table);
    }
  }

}
