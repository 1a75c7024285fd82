/*
 * Immutable value for a bulk retrieval request: a data lake id, a set of field filters joined by
 * an operator, a type string, a set of stream ids and an inclusion type. The nested Builder takes
 * each value through a setter that rejects null, and build() checks that all six are set before
 * calling the private constructor, so every instance has six non-null fields. Jackson writes an
 * instance through the annotated accessors under snake_case names such as data_lake_id and
 * field_filters. equals and hashCode use all six fields, so two requests built from equal values
 * are interchangeable as map keys or set members.
 */
package org.zennoren.plugins.datalake.iceberg.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;

import java.util.Set;

import org.zennoren.plugins.datalake.iceberg.filter.IcebergFilter;
import org.zennoren.plugins.datalake.rest.RetrievalFilter;
import org.jspecify.annotations.Nullable;

final class AutoValue_InternalDataLakeBulkRetrievalRequest extends InternalDataLakeBulkRetrievalRequest {

  private final String dataLakeId;

  private final Set<RetrievalFilter> retrievalFieldFilters;

  private final RetrievalFilter.Operator operator;

  private final String type;

  private final Set<String> streamIds;

  private final IcebergFilter.InclusionType inclusionType;

  /**
   * Private, so the only way in is Builder.build(), which has already refused null in every slot;
   * that is why equals and hashCode below can call methods on each field without null guards.
   */
  private AutoValue_InternalDataLakeBulkRetrievalRequest(
      String dataLakeId,
      Set<RetrievalFilter> retrievalFieldFilters,
      RetrievalFilter.Operator operator,
      String type,
      Set<String> streamIds,
      IcebergFilter.InclusionType inclusionType) {
    this.dataLakeId = dataLakeId;
    // The sets are stored as given, with no copy, so a caller that later changes its set also
    // changes this request and its hash code.
    this.retrievalFieldFilters = retrievalFieldFilters;
    this.operator = operator;
    this.type = type;
    this.streamIds = streamIds;
    this.inclusionType = inclusionType;
  }

  @JsonProperty(value = "data_lake_id")
  @Override
  public String dataLakeId() {
    return dataLakeId;
  }

  @JsonProperty(value = "field_filters")
  @Override
  public Set<RetrievalFilter> retrievalFieldFilters() {
    return retrievalFieldFilters;
  }

  @JsonProperty(value = "operator")
  @Override
  public RetrievalFilter.Operator operator() {
    return operator;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  /**
   * Marked required, so Jackson treats a missing stream_ids as an error.
   */
  @JsonProperty(value = "stream_ids", required = true)
  @Override
  public Set<String> streamIds() {
    return streamIds;
  }

  @JsonProperty(value = "inclusion_type")
  @DefaultValue(value = "BOTH")
  @Override
  public IcebergFilter.InclusionType inclusionType() {
    return inclusionType;
  }

  @Override
  public String toString() {
    return "InternalDataLakeBulkRetrievalRequest{"
        + "dataLakeId=" + dataLakeId + ", "
        + "retrievalFieldFilters=" + retrievalFieldFilters + ", "
        + "operator=" + operator + ", "
        + "type=" + type + ", "
        + "streamIds=" + streamIds + ", "
        + "inclusionType=" + inclusionType
        + "}";
  }

  /**
   * Compares by content rather than identity; a same-instance check short-circuits first.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Matches any InternalDataLakeBulkRetrievalRequest, reading the other side through its
    // accessors rather than its fields.
    if (o instanceof InternalDataLakeBulkRetrievalRequest) {
      InternalDataLakeBulkRetrievalRequest that = (InternalDataLakeBulkRetrievalRequest) o;
      // Set equality is by contents, so filter or stream id sets holding the same elements in a
      // different iteration order still compare equal.
      return this.dataLakeId.equals(that.dataLakeId())
          && this.retrievalFieldFilters.equals(that.retrievalFieldFilters())
          && this.operator.equals(that.operator())
          && this.type.equals(that.type())
          && this.streamIds.equals(that.streamIds())
          && this.inclusionType.equals(that.inclusionType());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in that
    // field's hash; for example a first field hashing to 5 gives 1000003 ^ 5 = 1000006. Overflow
    // wraps silently, and reordering the steps changes every hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.dataLakeId.hashCode();
    h$ *= 1000003;
    h$ ^= this.retrievalFieldFilters.hashCode();
    h$ *= 1000003;
    h$ ^= this.operator.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.inclusionType.hashCode();
    return h$;
  }

  /**
   * Holds each property as a nullable slot until build(); setters may be called in any order and
   * repeatedly, the last call winning.
   */
  static final class Builder extends InternalDataLakeBulkRetrievalRequest.Builder {
    private @Nullable String dataLakeId;
    private @Nullable Set<RetrievalFilter> retrievalFieldFilters;
    private RetrievalFilter.@Nullable Operator operator;
    private @Nullable String type;
    private @Nullable Set<String> streamIds;
    private IcebergFilter.@Nullable InclusionType inclusionType;
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder dataLakeId(String dataLakeId) {
      // Null is rejected at once rather than at build(), so the stack trace points at the faulty
      // setter call.
      if (dataLakeId == null) {
        throw new NullPointerException("Null dataLakeId");
      }
      this.dataLakeId = dataLakeId;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters) {
      if (retrievalFieldFilters == null) {
        throw new NullPointerException("Null retrievalFieldFilters");
      }
      this.retrievalFieldFilters = retrievalFieldFilters;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder operator(RetrievalFilter.Operator operator) {
      if (operator == null) {
        throw new NullPointerException("Null operator");
      }
      this.operator = operator;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder streamIds(Set<String> streamIds) {
      if (streamIds == null) {
        throw new NullPointerException("Null streamIds");
      }
      this.streamIds = streamIds;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest.Builder inclusionType(IcebergFilter.InclusionType inclusionType) {
      if (inclusionType == null) {
        throw new NullPointerException("Null inclusionType");
      }
      this.inclusionType = inclusionType;
      return this;
    }
    @Override
    public InternalDataLakeBulkRetrievalRequest build() {
      // Only when at least one slot is still null does it build a message; otherwise it goes
      // straight to the constructor.
      if (this.dataLakeId == null
          || this.retrievalFieldFilters == null
          || this.operator == null
          || this.type == null
          || this.streamIds == null
          || this.inclusionType == null) {
        // Lists every unset property, not just the first; with only streamIds and inclusionType
        // unset the message reads "Missing required properties: streamIds inclusionType".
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
        if (this.streamIds == null) {
          missing.append(" streamIds");
        }
        if (this.inclusionType == null) {
          missing.append(" inclusionType");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Argument order must match the constructor's parameter order, since the two sets and the
      // two strings have matching types and a swap would still compile.
      return new AutoValue_InternalDataLakeBulkRetrievalRequest(
          this.dataLakeId,
          this.retrievalFieldFilters,
          this.operator,
          this.type,
          this.streamIds,
          this.inclusionType);
    }
  }

}
