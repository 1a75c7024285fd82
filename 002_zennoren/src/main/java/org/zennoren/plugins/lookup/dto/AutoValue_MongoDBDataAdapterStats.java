/*
 * Immutable holder of one entry count, with a builder that requires the count to be set. equals
 * and hashCode use only that count.
 */
package org.zennoren.plugins.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.jspecify.annotations.Nullable;

final class AutoValue_MongoDBDataAdapterStats extends MongoDBDataAdapterStats {

  private final long entriesCount;

  private AutoValue_MongoDBDataAdapterStats(
      long entriesCount) {
    this.entriesCount = entriesCount;
  }

  @JsonProperty("entries_count")
  @Override
  public long entriesCount() {
    return entriesCount;
  }

  @Override
  public String toString() {
    return "MongoDBDataAdapterStats{"
        + "entriesCount=" + entriesCount
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MongoDBDataAdapterStats) {
      MongoDBDataAdapterStats that = (MongoDBDataAdapterStats) o;
      return this.entriesCount == that.entriesCount();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds the 64-bit count into an int by XOR of its high and low halves, so a count of 5
    // contributes 5 before mixing.
    h$ ^= (int) ((entriesCount >>> 32) ^ entriesCount);
    return h$;
  }

  static final class Builder extends MongoDBDataAdapterStats.Builder {
    /**
     * The field is boxed so that null can mean not yet set. The setter takes a primitive long, so
     * once set it can't be null.
     */
    private @Nullable Long entriesCount;
    Builder() {
    }
    @Override
    public MongoDBDataAdapterStats.Builder entriesCount(long entriesCount) {
      this.entriesCount = entriesCount;
      return this;
    }
    @Override
    public MongoDBDataAdapterStats build() {
      // build fails with the message Missing required properties: entriesCount when the setter was
      // never called.
      if (this.entriesCount == null) {
        StringBuilder missing = new StringBuilder();
        if (this.entriesCount == null) {
          missing.append(" entriesCount");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBDataAdapterStats(
          this.entriesCount);
    }
  }

}
