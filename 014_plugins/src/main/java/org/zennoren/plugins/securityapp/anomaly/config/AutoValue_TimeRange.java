/*
 * Holds a pair of long values, to and from, written under the JSON keys "to" and "from". The
 * nested Builder collects both and build() throws unless both were set; the constructor does not
 * compare the two values.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_TimeRange extends TimeRange {

  private final long to;
  private final long from;

  private AutoValue_TimeRange(
      long to,
      long from) {
    this.to = to;
    this.from = from;
  }

  @JsonProperty("to")
  @Override
  public long to() {
    return to;
  }

  @JsonProperty("from")
  @Override
  public long from() {
    return from;
  }

  @Override
  public String toString() {
    return "TimeRange{"
        + "to=" + to + ", "
        + "from=" + from
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TimeRange) {
      TimeRange that = (TimeRange) o;
      return (this.to == that.to())
           && (this.from == that.from());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Folds each 64-bit long into the int hash as Long.hashCode does, by XORing the high 32 bits
    // into the value; the compound ^= then keeps only the low 32 bits, so 1L<<32 contributes 1.
    h$ ^= (to >>> 32) ^ to;
    h$ *= 1000003;
    h$ ^= (from >>> 32) ^ from;
    return h$;
  }

  static final class Builder extends TimeRange.Builder {
    /**
     * Boxed so that null marks a value never set; a primitive would default to 0 and hide the
     * omission.
     */
    private Long to;
    private Long from;
    Builder() {
    }
    @Override
    public TimeRange.Builder to(long to) {
      this.to = to;
      return this;
    }
    @Override
    public TimeRange.Builder from(long from) {
      this.from = from;
      return this;
    }
    /**
     * With neither value set the message is "Missing required properties: to from"; an explicit 0
     * counts as set.
     */
    @Override
    public TimeRange build() {
      String missing = "";
      if (this.to == null) {
        missing += " to";
      }
      if (this.from == null) {
        missing += " from";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TimeRange(
          this.to,
          this.from);
    }
  }

}
