/*
 * Holds the shard counts "total", "successful", "skipped" and "failed" from a JSON reply as an
 * immutable value. total, successful and failed are required, while skipped may be null. The
 * Builder refuses null in the three required setters, and build() lists whichever of them are
 * still unset before calling the private constructor. The code does not check that the counts
 * agree with each other, for example that successful plus failed equals total.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_Shards extends Shards {

  private final Integer total;

  private final Integer successfulCount;

  /**
   * The only optional count. null stays distinct from 0 in equals and hashes to 0.
   */
  private final @Nullable Integer skippedCount;

  private final Integer failedCount;

  /**
   * Private, so it is reached only through build(), after the required counts are known to be
   * non-null.
   */
  private AutoValue_Shards(
      Integer total,
      Integer successfulCount,
      @Nullable Integer skippedCount,
      Integer failedCount) {
    this.total = total;
    this.successfulCount = successfulCount;
    this.skippedCount = skippedCount;
    this.failedCount = failedCount;
  }

  @JsonProperty(value = "total")
  @Override
  public Integer total() {
    return total;
  }

  @JsonProperty(value = "successful")
  @Override
  public Integer successfulCount() {
    return successfulCount;
  }

  @JsonProperty(value = "skipped")
  @Override
  public @Nullable Integer skippedCount() {
    return skippedCount;
  }

  @JsonProperty(value = "failed")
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

  /**
   * total, successfulCount and failedCount are dereferenced directly because a built instance
   * never holds null in them. Only skippedCount gets a null-safe comparison.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Shards) {
      Shards that = (Shards) o;
      return this.total.equals(that.total())
           && this.successfulCount.equals(that.successfulCount())
           && (this.skippedCount == null ? that.skippedCount() == null : this.skippedCount.equals(that.skippedCount()))
           && this.failedCount.equals(that.failedCount());
    }
    return false;
  }

  /**
   * Integer.hashCode is the int value itself, so a total of 5 is XORed in as 5 after the first
   * multiplication: 1000003 ^ 5.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.total.hashCode();
    h$ *= 1000003;
    h$ ^= this.successfulCount.hashCode();
    h$ *= 1000003;
    h$ ^= (this.skippedCount == null) ? 0 : this.skippedCount.hashCode();
    h$ *= 1000003;
    h$ ^= this.failedCount.hashCode();
    return h$;
  }

  /**
   * The required counts start null to mark them as unset, while skippedCount may legitimately stay
   * null.
   */
  static final class Builder extends Shards.Builder {
    private @org.jspecify.annotations.Nullable Integer total;
    private @org.jspecify.annotations.Nullable Integer successfulCount;
    private Integer skippedCount;
    private @org.jspecify.annotations.Nullable Integer failedCount;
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
      // If only total was set, the message reads "Missing required properties: successfulCount
      // failedCount".
      if (this.total == null
          || this.successfulCount == null
          || this.failedCount == null) {
        StringBuilder missing = new StringBuilder();
        if (this.total == null) {
          missing.append(" total");
        }
        if (this.successfulCount == null) {
          missing.append(" successfulCount");
        }
        if (this.failedCount == null) {
          missing.append(" failedCount");
        }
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
