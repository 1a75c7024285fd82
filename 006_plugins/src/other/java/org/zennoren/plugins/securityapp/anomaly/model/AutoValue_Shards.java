/*
 * Immutable shard counts from a response, read from the JSON keys total, successful, skipped and
 * failed. The nested Builder rejects null for total, successfulCount and failedCount, and build()
 * requires all three, while skippedCount may stay unset or null. equals and hashCode treat the
 * three required counts as non-null and guard only skippedCount.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Shards extends Shards {

  private final Integer total;
  private final Integer successfulCount;
  private final Integer skippedCount;
  private final Integer failedCount;

  /**
   * skippedCount is the only parameter allowed to be null.
   */
  private AutoValue_Shards(Integer total, Integer successfulCount, @Nullable Integer skippedCount, Integer failedCount) {
    this.total = total;
    this.successfulCount = successfulCount;
    this.skippedCount = skippedCount;
    this.failedCount = failedCount;
  }

  @JsonProperty("total")
  @Override
  public Integer total() {
    return total;
  }

  @JsonProperty("successful")
  @Override
  public Integer successfulCount() {
    return successfulCount;
  }

  @JsonProperty("skipped")
  @Nullable
  @Override
  public Integer skippedCount() {
    return skippedCount;
  }

  @JsonProperty("failed")
  @Override
  public Integer failedCount() {
    return failedCount;
  }

  @Override
  public String toString() {
    return "Shards{"
        + "total=" + total + ", "
        + "successfulCount=" + successfulCount + ", "
        + "skippedCount=" + skippedCount + ", "
        + "failedCount=" + failedCount
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Shards) {
      Shards that = (Shards) o;
      // Integer values are compared with equals rather than ==, so counts outside the small
      // boxed-integer cache still match by value.
      return this.total.equals(that.total())
          && this.successfulCount.equals(that.successfulCount())
          && (this.skippedCount == null ? that.skippedCount() == null : this.skippedCount.equals(that.skippedCount()))
          && this.failedCount.equals(that.failedCount());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.total.hashCode();
    h$ *= 1000003;
    h$ ^= this.successfulCount.hashCode();
    h$ *= 1000003;
    // A null skippedCount adds 0, the same as the hash of Integer 0, so skipped null and skipped 0
    // share a hash yet are unequal.
    h$ ^= (skippedCount == null) ? 0 : this.skippedCount.hashCode();
    h$ *= 1000003;
    h$ ^= this.failedCount.hashCode();
    return h$;
  }

  /**
   * Setters may be called in any order and later calls overwrite earlier ones; the check that
   * required counts are present waits for build().
   */
  static final class Builder extends Shards.Builder {
    private Integer total;
    private Integer successfulCount;
    private Integer skippedCount;
    private Integer failedCount;
    Builder() {
    }
    @Override
    public Shards.Builder total(Integer total) {
      if (total == null) {
        throw new NullPointerException("Null total");
      }
      this.total = total;
      return this;
    }
    @Override
    public Shards.Builder successfulCount(Integer successfulCount) {
      if (successfulCount == null) {
        throw new NullPointerException("Null successfulCount");
      }
      this.successfulCount = successfulCount;
      return this;
    }
    /**
     * No null check: skippedCount is optional, and null here clears an earlier value.
     */
    @Override
    public Shards.Builder skippedCount(Integer skippedCount) {
      this.skippedCount = skippedCount;
      return this;
    }
    @Override
    public Shards.Builder failedCount(Integer failedCount) {
      if (failedCount == null) {
        throw new NullPointerException("Null failedCount");
      }
      this.failedCount = failedCount;
      return this;
    }
    @Override
    public Shards build() {
      // skippedCount is left out of this check; a builder with only total set throws "Missing
      // required properties: successfulCount failedCount".
      String missing = "";
      if (this.total == null) {
        missing += " total";
      }
      if (this.successfulCount == null) {
        missing += " successfulCount";
      }
      if (this.failedCount == null) {
        missing += " failedCount";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Shards(
          this.total,
          this.successfulCount,
          this.skippedCount,
          this.failedCount);
    }
  }

}
