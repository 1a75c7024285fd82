/*
 * Immutable value holding the parameters of a data lake retrieval job: a type, optional internal
 * and optional external job data, a set of filters joined by an operator, a timestamp range, a
 * stream id, and an optional data lake id and username. Values enter through the nested Builder,
 * whose setters reject null for required properties and wrap the two job-data values in Optional.
 * autoBuild then checks that all six required properties were set before calling the private
 * constructor. Accessors expose the values under snake_case JSON property names, and equals and
 * hashCode cover every property, treating the two nullable strings as equal when both are null.
 */
package org.zennoren.plugins.datalake.archive;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datalake.rest.RetrievalFilter;

/**
 * Only Builder.autoBuild calls the private constructor, so every instance has passed the builder's
 * null checks for its required properties.
 */
final class AutoValue_DataLakeRetrievalJob_Data extends DataLakeRetrievalJob.Data {
  private final String type;

  /**
   * Never null: the builder starts both job-data fields as Optional.empty() and stores any null it
   * is given as an empty Optional.
   */
  private final Optional<DataLakeRetrievalJob.InternalLakeJobData> internalLakeJobData;

  private final Optional<DataLakeRetrievalJob.ExternalLakeJobData> externalLakeJobData;

  /**
   * Holds the same Set reference the builder received; nothing here copies it or makes it
   * unmodifiable.
   */
  private final Set<RetrievalFilter> retrievalFieldFilters;

  private final RetrievalFilter.Operator operator;

  private final Instant timestampFrom;

  private final Instant timestampTo;

  /**
   * The only fields, with username, that may be null, so equals, hashCode and toString handle them
   * without dereferencing.
   */
  @Nullable
  private final String dataLakeId;

  private final String streamId;

  @Nullable
  private final String username;

  /**
   * Does no checks of its own and depends on autoBuild having rejected missing required values.
   */
  private AutoValue_DataLakeRetrievalJob_Data(
      String type,
      Optional<DataLakeRetrievalJob.InternalLakeJobData> internalLakeJobData,
      Optional<DataLakeRetrievalJob.ExternalLakeJobData> externalLakeJobData,
      Set<RetrievalFilter> retrievalFieldFilters,
      RetrievalFilter.Operator operator,
      Instant timestampFrom,
      Instant timestampTo,
      @Nullable String dataLakeId,
      String streamId,
      @Nullable String username) {
    this.type = type;
    this.internalLakeJobData = internalLakeJobData;
    this.externalLakeJobData = externalLakeJobData;
    this.retrievalFieldFilters = retrievalFieldFilters;
    this.operator = operator;
    this.timestampFrom = timestampFrom;
    this.timestampTo = timestampTo;
    this.dataLakeId = dataLakeId;
    this.streamId = streamId;
    this.username = username;
  }

  @Override
  @JsonProperty(value = "type")
  public String type() {
    return type;
  }

  /**
   * The internal data lake job data.
   */
  @Override
  @JsonProperty(value = "internal_lake_job_data")
  public Optional<DataLakeRetrievalJob.InternalLakeJobData> internalLakeJobData() {
    return internalLakeJobData;
  }

  /**
   * The external data lake job data.
   */
  @Override
  @JsonProperty(value = "external_lake_job_data")
  public Optional<DataLakeRetrievalJob.ExternalLakeJobData> externalLakeJobData() {
    return externalLakeJobData;
  }

  /**
   * The retrieval filters attached to this job.
   */
  @Override
  @JsonProperty(value = "retrieval_filters")
  public Set<RetrievalFilter> retrievalFieldFilters() {
    return retrievalFieldFilters;
  }

  /**
   * The operator to be used for combining the filters.
   */
  @Override
  @JsonProperty(value = "operator")
  public RetrievalFilter.Operator operator() {
    return operator;
  }

  /**
   * The lower timestamp boundary for the retrieval job.
   */
  @Override
  @JsonProperty(value = "timestamp_from")
  public Instant timestampFrom() {
    return timestampFrom;
  }

  /**
   * The upper timestamp boundary for the retrieval job.
   */
  @Override
  @JsonProperty(value = "timestamp_to")
  public Instant timestampTo() {
    return timestampTo;
  }

  /**
   * The data lake to be used.
   */
  @Override
  @Nullable
  @JsonProperty(value = "data_lake_id")
  public String dataLakeId() {
    return dataLakeId;
  }

  /**
   * The stream ID.
   */
  @Override
  @JsonProperty(value = "stream_id")
  public String streamId() {
    return streamId;
  }

  /**
   * The user name, may be null.
   */
  @Override
  @Nullable
  @JsonProperty(value = "username")
  public String username() {
    return username;
  }

  @Override
  public String toString() {
    // Optional fields print in Optional's own form, such as Optional.empty, and null strings print
    // as "null".
    return "Data{"
        + "type=" + type + ", "
        + "internalLakeJobData=" + internalLakeJobData + ", "
        + "externalLakeJobData=" + externalLakeJobData + ", "
        + "retrievalFieldFilters=" + retrievalFieldFilters + ", "
        + "operator=" + operator + ", "
        + "timestampFrom=" + timestampFrom + ", "
        + "timestampTo=" + timestampTo + ", "
        + "dataLakeId=" + dataLakeId + ", "
        + "streamId=" + streamId + ", "
        + "username=" + username
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    // Identity short-circuit skips the field-by-field comparison when an object is compared with
    // itself.
    if (o == this) {
      return true;
    }
    // Accepts any DataLakeRetrievalJob.Data and reads the other side through its accessors, so a
    // different implementation holding the same values compares equal.
    if (o instanceof DataLakeRetrievalJob.Data) {
      DataLakeRetrievalJob.Data that = (DataLakeRetrievalJob.Data) o;
      // Required properties and the Optionals are never null here, so plain equals is used; only
      // dataLakeId and username need the null-aware form.
      return type.equals(that.type())
          && internalLakeJobData.equals(that.internalLakeJobData())
          && externalLakeJobData.equals(that.externalLakeJobData())
          && retrievalFieldFilters.equals(that.retrievalFieldFilters())
          && operator.equals(that.operator())
          && timestampFrom.equals(that.timestampFrom())
          && timestampTo.equals(that.timestampTo())
          && (dataLakeId == null ? that.dataLakeId() == null : dataLakeId.equals(that.dataLakeId()))
          && streamId.equals(that.streamId())
          && (username == null ? that.username() == null : username.equals(that.username()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each property in turn: multiply by 1000003, then XOR in that property's hash, with
    // null strings adding 0. For example, starting from 1 and XORing a type hash of 0 leaves
    // 1000003 before the next multiply. Overflow simply wraps around, and the property order must
    // stay the same as in equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= internalLakeJobData.hashCode();
    h$ *= 1000003;
    h$ ^= externalLakeJobData.hashCode();
    h$ *= 1000003;
    h$ ^= retrievalFieldFilters.hashCode();
    h$ *= 1000003;
    h$ ^= operator.hashCode();
    h$ *= 1000003;
    h$ ^= timestampFrom.hashCode();
    h$ *= 1000003;
    h$ ^= timestampTo.hashCode();
    h$ *= 1000003;
    h$ ^= (dataLakeId == null) ? 0 : dataLakeId.hashCode();
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= (username == null) ? 0 : username.hashCode();
    return h$;
  }

  static final class Builder extends DataLakeRetrievalJob.Data.Builder {
    /**
     * Required properties start as null so autoBuild can tell which ones were never set.
     */
    private @org.jspecify.annotations.Nullable String type;
    /**
     * Defaults to empty, so a Data built without internal job data still passes autoBuild.
     */
    private Optional<DataLakeRetrievalJob.InternalLakeJobData> internalLakeJobData = Optional.empty();
    private Optional<DataLakeRetrievalJob.ExternalLakeJobData> externalLakeJobData = Optional.empty();
    private @org.jspecify.annotations.Nullable Set<RetrievalFilter> retrievalFieldFilters;
    private RetrievalFilter.@org.jspecify.annotations.Nullable Operator operator;
    private @org.jspecify.annotations.Nullable Instant timestampFrom;
    private @org.jspecify.annotations.Nullable Instant timestampTo;
    private String dataLakeId;
    private @org.jspecify.annotations.Nullable String streamId;
    private String username;
    @Override
    public DataLakeRetrievalJob.Data.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder internalLakeJobData(@Nullable DataLakeRetrievalJob.InternalLakeJobData internalLakeJobData) {
      // Passing null resets the value to empty, and a later call overwrites an earlier one.
      this.internalLakeJobData = Optional.ofNullable(internalLakeJobData);
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder externalLakeJobData(@Nullable DataLakeRetrievalJob.ExternalLakeJobData externalLakeJobData) {
      this.externalLakeJobData = Optional.ofNullable(externalLakeJobData);
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder retrievalFieldFilters(Set<RetrievalFilter> retrievalFieldFilters) {
      if (retrievalFieldFilters == null) {
        throw new NullPointerException("Null retrievalFieldFilters");
      }
      this.retrievalFieldFilters = retrievalFieldFilters;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder operator(RetrievalFilter.Operator operator) {
      if (operator == null) {
        throw new NullPointerException("Null operator");
      }
      this.operator = operator;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder timestampFrom(Instant timestampFrom) {
      if (timestampFrom == null) {
        throw new NullPointerException("Null timestampFrom");
      }
      this.timestampFrom = timestampFrom;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder timestampTo(Instant timestampTo) {
      if (timestampTo == null) {
        throw new NullPointerException("Null timestampTo");
      }
      this.timestampTo = timestampTo;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder dataLakeId(@Nullable String dataLakeId) {
      // Accepts null without a check, and autoBuild does not require this property.
      this.dataLakeId = dataLakeId;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder streamId(String streamId) {
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }

    @Override
    public DataLakeRetrievalJob.Data.Builder username(@Nullable String username) {
      // Same rule as dataLakeId: optional, stored as given.
      this.username = username;
      return this;
    }

    @Override
    DataLakeRetrievalJob.Data autoBuild() {
      // Gathers every missing name before throwing. If only type and streamId were set, the
      // message reads "Missing required properties: retrievalFieldFilters operator timestampFrom
      // timestampTo", and each name is prefixed with a space so the concatenation reads correctly.
      if (type == null
          || retrievalFieldFilters == null
          || operator == null
          || timestampFrom == null
          || timestampTo == null
          || streamId == null) {
        StringBuilder missing = new StringBuilder();
        if (type == null) {
          missing.append(" type");
        }
        if (retrievalFieldFilters == null) {
          missing.append(" retrievalFieldFilters");
        }
        if (operator == null) {
          missing.append(" operator");
        }
        if (timestampFrom == null) {
          missing.append(" timestampFrom");
        }
        if (timestampTo == null) {
          missing.append(" timestampTo");
        }
        if (streamId == null) {
          missing.append(" streamId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // Arguments must follow the constructor's parameter order exactly, because several of them
      // share a type (two Optionals, two Instants, and several Strings).
      return new AutoValue_DataLakeRetrievalJob_Data(
          this.type,
          this.internalLakeJobData,
          this.externalLakeJobData,
          this.retrievalFieldFilters,
          this.operator,
          this.timestampFrom,
          this.timestampTo,
          this.dataLakeId,
          this.streamId,
          this.username);
    }
  }

}
