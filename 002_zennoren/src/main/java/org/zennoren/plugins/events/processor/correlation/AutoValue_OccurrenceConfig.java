/*
 * Immutable pair of two optional Integer values, from and to, created directly through a
 * package-private constructor that checks nothing. Either may be null. equals and hashCode treat
 * two nulls as equal.
 */
package org.zennoren.plugins.events.processor.correlation;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_OccurrenceConfig extends OccurrenceConfig {

  @Nullable
  private final Integer from;

  @Nullable
  private final Integer to;

  AutoValue_OccurrenceConfig(
      @Nullable Integer from,
      @Nullable Integer to) {
    this.from = from;
    this.to = to;
  }

  @JsonProperty("from")
  @Nullable
  @Override
  public Integer from() {
    return from;
  }

  @JsonProperty("to")
  @Nullable
  @Override
  public Integer to() {
    return to;
  }

  @Override
  public String toString() {
    return "OccurrenceConfig{"
        + "from=" + from + ", "
        + "to=" + to
        + "}";
  }

  /**
   * Each value is equal only when both sides are null or both hold equal Integers.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OccurrenceConfig) {
      OccurrenceConfig that = (OccurrenceConfig) o;
      return (this.from == null ? that.from() == null : this.from.equals(that.from()))
          && (this.to == null ? that.to() == null : this.to.equals(that.to()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null value adds 0, so from=null,to=null and from=0,to=null can hash alike but still differ
    // in equals.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (from == null) ? 0 : this.from.hashCode();
    h$ *= 1000003;
    h$ ^= (to == null) ? 0 : this.to.hashCode();
    return h$;
  }

}
