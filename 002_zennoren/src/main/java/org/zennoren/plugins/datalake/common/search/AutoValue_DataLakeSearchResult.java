/*
 * Immutable value holding one data lake search result, with null checks on its required parts and
 * a builder that reports every missing property at once. Instances come only from the nested
 * Builder, which starts either empty or seeded from an existing result through toBuilder.
 * Accessors are Jackson properties, so the JSON shape follows the abstract class. Equality and
 * hashing cover all six fields, and equals accepts any DataLakeSearchResult by reading its
 * accessors.
 */
package org.zennoren.plugins.datalake.common.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.jspecify.annotations.Nullable;

final class AutoValue_DataLakeSearchResult extends DataLakeSearchResult {

  /**
   * Holds Optional.empty() rather than null when no name was given, because the builder wraps
   * names with Optional.ofNullable.
   */
  private final Optional<String> name;

  private final String id;

  private final String type;

  private final List<ResultMessageSummary> messages;

  private final AbsoluteRange effectiveTimerange;

  private final long totalResults;

  /**
   * Private, so build is the only way in; the fields are assigned without checks because build has
   * already rejected nulls.
   */
  private AutoValue_DataLakeSearchResult(
      Optional<String> name,
      String id,
      String type,
      List<ResultMessageSummary> messages,
      AbsoluteRange effectiveTimerange,
      long totalResults) {
    this.name = name;
    this.id = id;
    this.type = type;
    this.messages = messages;
    this.effectiveTimerange = effectiveTimerange;
    this.totalResults = totalResults;
  }

  @Override
  @JsonProperty
  public Optional<String> name() {
    return name;
  }

  @Override
  @JsonProperty
  public String id() {
    return id;
  }

  @Override
  @JsonProperty
  public String type() {
    return type;
  }

  @Override
  @JsonProperty
  public List<ResultMessageSummary> messages() {
    return messages;
  }

  @Override
  @JsonProperty
  public AbsoluteRange effectiveTimerange() {
    return effectiveTimerange;
  }

  @Override
  @JsonProperty
  public long totalResults() {
    return totalResults;
  }

  @Override
  public String toString() {
    return "DataLakeSearchResult{"
        + "name=" + name + ", "
        + "id=" + id + ", "
        + "type=" + type + ", "
        + "messages=" + messages + ", "
        + "effectiveTimerange=" + effectiveTimerange + ", "
        + "totalResults=" + totalResults
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the other object's accessors, so any DataLakeSearchResult implementation
    // with equal values counts as equal.
    if (o instanceof DataLakeSearchResult) {
      DataLakeSearchResult that = (DataLakeSearchResult) o;
      return this.name.equals(that.name())
          && this.id.equals(that.id())
          && this.type.equals(that.type())
          && this.messages.equals(that.messages())
          && this.effectiveTimerange.equals(that.effectiveTimerange())
          && this.totalResults == that.totalResults();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next field's hash, so the order of the
    // fields changes the result.
    int h = 1;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.type.hashCode();
    h *= 1000003;
    h ^= this.messages.hashCode();
    h *= 1000003;
    h ^= this.effectiveTimerange.hashCode();
    h *= 1000003;
    // Folds the long into an int by XORing its high and low halves; for totalResults 2^32 + 1 this
    // gives 1 ^ (2^32 + 1) = 2^32, which casts to 0.
    h ^= (int) ((totalResults >>> 32) ^ totalResults);
    return h;
  }

  @Override
  public DataLakeSearchResult.Builder toBuilder() {
    return new AutoValue_DataLakeSearchResult.Builder(this);
  }

  /**
   * Setters reject null for required fields at once, while name accepts null and stores it as an
   * empty Optional.
   */
  static final class Builder extends DataLakeSearchResult.Builder {
    private Optional<String> name = Optional.empty();
    private @Nullable String id;
    private @Nullable String type;
    private @Nullable List<ResultMessageSummary> messages;
    private @Nullable AbsoluteRange effectiveTimerange;
    private long totalResults;
    /**
     * Bit 0 records whether totalResults was set, because a primitive long has no null to mark it
     * as missing.
     */
    private byte set$0;
    Builder() {
    }
    /**
     * Copies every field from source and marks totalResults as set, so calling build on an
     * unchanged copy succeeds.
     */
    Builder(DataLakeSearchResult source) {
      this.name = source.name();
      this.id = source.id();
      this.type = source.type();
      this.messages = source.messages();
      this.effectiveTimerange = source.effectiveTimerange();
      this.totalResults = source.totalResults();
      set$0 = (byte) 1;
    }
    @Override
    public DataLakeSearchResult.Builder name(@javax.annotation.Nullable String name) {
      // Passing null clears an earlier name instead of throwing.
      this.name = Optional.ofNullable(name);
      return this;
    }
    @Override
    public DataLakeSearchResult.Builder id(String id) {
      if (id == null) {
        throw new NullPointerException("Null id");
      }
      this.id = id;
      return this;
    }
    @Override
    public DataLakeSearchResult.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public DataLakeSearchResult.Builder messages(List<ResultMessageSummary> messages) {
      if (messages == null) {
        throw new NullPointerException("Null messages");
      }
      this.messages = messages;
      return this;
    }
    @Override
    public DataLakeSearchResult.Builder effectiveTimerange(AbsoluteRange effectiveTimerange) {
      if (effectiveTimerange == null) {
        throw new NullPointerException("Null effectiveTimerange");
      }
      this.effectiveTimerange = effectiveTimerange;
      return this;
    }
    @Override
    public DataLakeSearchResult.Builder totalResults(long totalResults) {
      this.totalResults = totalResults;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public DataLakeSearchResult build() {
      // Fails when any required field is absent; for a fresh Builder with only id set, the message
      // reads "Missing required properties: type messages effectiveTimerange totalResults".
      if (set$0 != 1
          || this.id == null
          || this.type == null
          || this.messages == null
          || this.effectiveTimerange == null) {
        StringBuilder missing = new StringBuilder();
        if (this.id == null) {
          missing.append(" id");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.messages == null) {
          missing.append(" messages");
        }
        if (this.effectiveTimerange == null) {
          missing.append(" effectiveTimerange");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" totalResults");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_DataLakeSearchResult(
          this.name,
          this.id,
          this.type,
          this.messages,
          this.effectiveTimerange,
          this.totalResults);
    }
  }

}
