/*
 * Immutable value of the traffic threshold notification state, with accessors exposed under
 * snake_case JSON names, field-by-field equality and hashing, and a builder. The builder records
 * in a bitmask which of the five properties have been set, and build() refuses to create an
 * instance until all of them are, whether set one by one or copied from an existing state through
 * toBuilder().
 */
package org.zennoren.plugins.license.drawdown.threshold;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_TrafficThresholdState extends TrafficThresholdState {

  private final boolean exceeded;

  private final boolean expired;

  /**
   * A plain int; the setter accepts any value without range checks.
   */
  private final int mostRecentThreshold;

  private final boolean acknowledged;

  private final boolean emailSent;

  private AutoValue_TrafficThresholdState(
      boolean exceeded,
      boolean expired,
      int mostRecentThreshold,
      boolean acknowledged,
      boolean emailSent) {
    this.exceeded = exceeded;
    this.expired = expired;
    this.mostRecentThreshold = mostRecentThreshold;
    this.acknowledged = acknowledged;
    this.emailSent = emailSent;
  }

  @JsonProperty("exceeded")
  @Override
  public boolean exceeded() {
    return exceeded;
  }

  @JsonProperty("expired")
  @Override
  public boolean expired() {
    return expired;
  }

  @JsonProperty("most_recent_threshold")
  @Override
  public int mostRecentThreshold() {
    return mostRecentThreshold;
  }

  @JsonProperty("acknowledged")
  @Override
  public boolean acknowledged() {
    return acknowledged;
  }

  @JsonProperty("email_sent")
  @Override
  public boolean emailSent() {
    return emailSent;
  }

  @Override
  public String toString() {
    return "TrafficThresholdState{"
         + "exceeded=" + exceeded + ", "
         + "expired=" + expired + ", "
         + "mostRecentThreshold=" + mostRecentThreshold + ", "
         + "acknowledged=" + acknowledged + ", "
         + "emailSent=" + emailSent
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any TrafficThresholdState and compares through its accessors rather than its fields,
    // so another implementation holding equal values compares equal.
    if (o instanceof TrafficThresholdState) {
      TrafficThresholdState that = (TrafficThresholdState) o;
      return (this.exceeded == that.exceeded())
           && (this.expired == that.expired())
           && (this.mostRecentThreshold == that.mostRecentThreshold())
           && (this.acknowledged == that.acknowledged())
           && (this.emailSent == that.emailSent());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and for each field multiplies by the constant, then XORs in the field: booleans
    // add 1231 or 1237 as Boolean.hashCode does, and the int adds its own value.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= exceeded ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= expired ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= mostRecentThreshold;
    h$ *= 1000003;
    h$ ^= acknowledged ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= emailSent ? 1231 : 1237;
    return h$;
  }

  @Override
  public TrafficThresholdState.Builder toBuilder() {
    // Returns a builder seeded from this state; this instance itself is never changed.
    return new AutoValue_TrafficThresholdState.Builder(this);
  }

  static final class Builder extends TrafficThresholdState.Builder {
    private boolean exceeded;
    private boolean expired;
    private int mostRecentThreshold;
    private boolean acknowledged;
    private boolean emailSent;
    /**
     * One bit per property: exceeded 0x1, expired 0x2, mostRecentThreshold 0x4, acknowledged 0x8,
     * emailSent 0x10; all five set gives 0x1f.
     */
    private byte set$0;
    /**
     * Starts with no properties set, so every setter must be called before build().
     */
    Builder() {
    }
    Builder(TrafficThresholdState source) {
      this.exceeded = source.exceeded();
      this.expired = source.expired();
      this.mostRecentThreshold = source.mostRecentThreshold();
      this.acknowledged = source.acknowledged();
      this.emailSent = source.emailSent();
      // All five bits are marked as set, so a copy builds at once after changing any subset of
      // properties.
      set$0 = (byte) 0x1f;
    }
    @Override
    public TrafficThresholdState.Builder exceeded(boolean exceeded) {
      this.exceeded = exceeded;
      // Setters OR in their bit, so setting a property twice keeps the last value and still counts
      // once.
      set$0 |= (byte) 0x1;
      return this;
    }
    @Override
    public TrafficThresholdState.Builder expired(boolean expired) {
      this.expired = expired;
      set$0 |= (byte) 0x2;
      return this;
    }
    @Override
    public TrafficThresholdState.Builder mostRecentThreshold(int mostRecentThreshold) {
      this.mostRecentThreshold = mostRecentThreshold;
      set$0 |= (byte) 0x4;
      return this;
    }
    @Override
    public TrafficThresholdState.Builder acknowledged(boolean acknowledged) {
      this.acknowledged = acknowledged;
      set$0 |= (byte) 0x8;
      return this;
    }
    @Override
    public TrafficThresholdState.Builder emailSent(boolean emailSent) {
      this.emailSent = emailSent;
      set$0 |= (byte) 0x10;
      return this;
    }
    @Override
    public TrafficThresholdState build() {
      // Example: with only exceeded and mostRecentThreshold set the mask is 0x5, and the exception
      // reads "Missing required properties: expired acknowledged emailSent".
      if (set$0 != 0x1f) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 0x1) == 0) {
          missing.append(" exceeded");
        }
        if ((set$0 & 0x2) == 0) {
          missing.append(" expired");
        }
        if ((set$0 & 0x4) == 0) {
          missing.append(" mostRecentThreshold");
        }
        if ((set$0 & 0x8) == 0) {
          missing.append(" acknowledged");
        }
        if ((set$0 & 0x10) == 0) {
          missing.append(" emailSent");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TrafficThresholdState(
          this.exceeded,
          this.expired,
          this.mostRecentThreshold,
          this.acknowledged,
          this.emailSent);
    }
  }

}
