/*
 * Immutable schedule of a sync entity: whether it is on and how long its interval is. It is built
 * only through its Builder, which needs both values before build succeeds. The JSON keys are
 * "enabled" and "interval", and equality compares both values.
 */
package org.zennoren.plugins.securityapp.asset.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import javax.annotation.Nullable;

@SuppressWarnings("Nullness")
final class AutoValue_ScheduledImportConfig extends ScheduledImportConfig {

  private final boolean enabled;

  private final Duration interval;

  private AutoValue_ScheduledImportConfig(
      boolean enabled,
      Duration interval) {
    this.enabled = enabled;
    this.interval = interval;
  }

  @JsonProperty(value = "enabled") @Override public boolean enabled() { return enabled; }

  @JsonProperty(value = "interval") @Override public Duration interval() { return interval; }

  @Override
  public String toString() {
    return "ScheduledImportConfig{"
        + "enabled=" + enabled + ", "
        + "interval=" + interval
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ScheduledImportConfig) {
      ScheduledImportConfig that = (ScheduledImportConfig) o;
      return this.enabled == that.enabled()
           && this.interval.equals(that.interval());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= enabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= interval.hashCode();
    return h$;
  }

  static final class Builder extends ScheduledImportConfig.Builder {
    private boolean enabled;
    private @org.jspecify.annotations.Nullable Duration interval;
    /**
     * A primitive boolean cannot be null, so bit 1 of this byte records whether enabled was set.
     * Without it, a flag that was never set would read as false and pass the check.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public ScheduledImportConfig.Builder enabled(boolean enabled) {
      this.enabled = enabled;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ScheduledImportConfig.Builder interval(Duration interval) {
      if (interval == null) {
        throw new NullPointerException("Null interval");
      }
      this.interval = interval;
      return this;
    }
    @Override
    public ScheduledImportConfig build() {
      // Example: a builder given only an interval fails with "Missing required properties:
      // enabled". Calling enabled(false) counts as set.
      if ((set$0 & 1) == 0 || this.interval == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" enabled");
        }
        if (this.interval == null) {
          missing.append(" interval");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ScheduledImportConfig(
          this.enabled,
          this.interval);
    }
  }

}
