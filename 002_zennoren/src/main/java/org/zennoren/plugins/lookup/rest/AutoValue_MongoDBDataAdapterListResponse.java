/*
 * Holds a list of MongoDB data adapter entries together with a count, exposing both to Jackson as
 * the JSON properties "entries" and "count". Instances are only built through the nested Builder,
 * whose build() refuses to construct a value unless entries is non-null and count has been set.
 * equals and hashCode compare and combine the two properties, so two responses with equal lists
 * and counts are interchangeable.
 */
package org.zennoren.plugins.lookup.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;
import org.jspecify.annotations.Nullable;

final class AutoValue_MongoDBDataAdapterListResponse extends MongoDBDataAdapterListResponse {

  private final List<MongoDBDataAdapterEntry> entries;

  private final int count;

  private AutoValue_MongoDBDataAdapterListResponse(
      List<MongoDBDataAdapterEntry> entries,
      int count) {
    this.entries = entries;
    this.count = count;
  }

  @JsonProperty("entries")
  @Override
  public List<MongoDBDataAdapterEntry> entries() {
    return entries;
  }

  @JsonProperty("count")
  @Override
  public int count() {
    return count;
  }

  @Override
  public String toString() {
    return "MongoDBDataAdapterListResponse{"
        + "entries=" + entries + ", "
        + "count=" + count
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MongoDBDataAdapterListResponse) {
      MongoDBDataAdapterListResponse that = (MongoDBDataAdapterListResponse) o;
      return this.entries.equals(that.entries())
          && this.count == that.count();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the two properties by multiplying by 1000003 and XOR-ing each hash in turn, so
    // entries and count both affect the result and their order matters.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= entries.hashCode();
    h$ *= 1000003;
    h$ ^= count;
    return h$;
  }

  @Override
  public MongoDBDataAdapterListResponse.Builder toBuilder() {
    return new AutoValue_MongoDBDataAdapterListResponse.Builder(this);
  }

  static final class Builder extends MongoDBDataAdapterListResponse.Builder {
    private @Nullable List<MongoDBDataAdapterEntry> entries;
    private int count;
    /**
     * Tracks whether count was set, since a primitive int of 0 cannot be told apart from "never
     * assigned"; bit 1 means set.
     */
    private byte set$0;
    Builder() {
    }
    Builder(MongoDBDataAdapterListResponse source) {
      this.entries = source.entries();
      this.count = source.count();
      // Copying from an existing value marks count as already set, so toBuilder().build() succeeds
      // without further calls.
      set$0 = 1;
    }

    @Override
    public MongoDBDataAdapterListResponse.Builder entries(List<MongoDBDataAdapterEntry> entries) {
      if (entries == null) {
        throw new NullPointerException("Null entries");
      }
      this.entries = entries;
      return this;
    }

    @Override
    public MongoDBDataAdapterListResponse.Builder count(int count) {
      this.count = count;
      set$0 |= 1;
      return this;
    }

    @Override
    public MongoDBDataAdapterListResponse build() {
      // Reports every missing property in one message, for example " entries count" when neither
      // setter was called.
      if (set$0 != 1
          || this.entries == null) {
        StringBuilder missing = new StringBuilder();
        if (this.entries == null) {
          missing.append(" entries");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" count");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBDataAdapterListResponse(
          this.entries,
          this.count);
    }
  }

}
