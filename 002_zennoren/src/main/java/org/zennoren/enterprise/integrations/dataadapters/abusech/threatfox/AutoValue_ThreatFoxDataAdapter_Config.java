/*
 * Holds an immutable set of adapter settings: a type string, a refresh interval marked with a
 * minimum of 3600, and two optional boolean flags, each exposed to Jackson under a snake_case JSON
 * name. Instances are made only through the nested Builder, whose build() checks that type and
 * refreshInterval were supplied and otherwise throws IllegalStateException naming what is missing.
 * equals and hashCode use all four values and accept any Config, so two instances built with the
 * same settings act as the same map key.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Implementation for {@link ThreatFoxDataAdapter.Config}.
 */
final class AutoValue_ThreatFoxDataAdapter_Config extends ThreatFoxDataAdapter.Config {
  private final String type;
  @Min(3600)
  private final long refreshInterval;
  /**
   * Optional.empty() means the builder setter was never called, which stays distinct from an
   * explicit Optional.of(false).
   */
  private final Optional<Boolean> includeOlderIocs;
  private final Optional<Boolean> caseInsensitiveLookup;

  private AutoValue_ThreatFoxDataAdapter_Config(String type, @Min(3600) long refreshInterval, Optional<Boolean> includeOlderIocs, Optional<Boolean> caseInsensitiveLookup) {
    this.type = type;
    this.refreshInterval = refreshInterval;
    this.includeOlderIocs = includeOlderIocs;
    this.caseInsensitiveLookup = caseInsensitiveLookup;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("refresh_interval")
  @Override
  @Min(3600)
  public long refreshInterval() {
    return refreshInterval;
  }

  @JsonProperty("include_older_iocs")
  @Override
  public Optional<Boolean> includeOlderIocs() {
    return includeOlderIocs;
  }

  @JsonProperty("case_insensitive_lookup")
  @Override
  public Optional<Boolean> caseInsensitiveLookup() {
    return caseInsensitiveLookup;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "refreshInterval=" + refreshInterval + ", "
        + "includeOlderIocs=" + includeOlderIocs + ", "
        + "caseInsensitiveLookup=" + caseInsensitiveLookup
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of any Config, not only this class, so equality follows the
    // four values rather than the concrete type.
    if (o instanceof ThreatFoxDataAdapter.Config) {
      ThreatFoxDataAdapter.Config that = (ThreatFoxDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.refreshInterval == that.refreshInterval()
          && this.includeOlderIocs.equals(that.includeOlderIocs())
          && this.caseInsensitiveLookup.equals(that.caseInsensitiveLookup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit interval into an int by XORing its high and low halves, the same mixing
    // Long.hashCode uses.
    h$ ^= (int) ((this.refreshInterval >>> 32) ^ this.refreshInterval);
    h$ *= 1000003;
    h$ ^= this.includeOlderIocs.hashCode();
    h$ *= 1000003;
    h$ ^= this.caseInsensitiveLookup.hashCode();
    return h$;
  }

  static final class Builder extends ThreatFoxDataAdapter.Config.Builder {
    private @Nullable String type;
    @Min(3600)
    private long refreshInterval;
    private Optional<Boolean> includeOlderIocs = Optional.empty();
    private Optional<Boolean> caseInsensitiveLookup = Optional.empty();
    /**
     * Bit 1 records that refreshInterval was set, because a primitive long has no null to mark
     * absence and a default 0 could not be told apart from an explicit 0.
     */
    private byte set$0;

    @Override
    public ThreatFoxDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }

    @Override
    public ThreatFoxDataAdapter.Config.Builder refreshInterval(long refreshInterval) {
      this.refreshInterval = refreshInterval;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ThreatFoxDataAdapter.Config.Builder includeOlderIocs(Boolean includeOlderIocs) {
      // Optional.of throws NullPointerException for a null Boolean, so a null flag fails here
      // rather than becoming an empty Optional.
      this.includeOlderIocs = Optional.of(includeOlderIocs);
      return this;
    }

    @Override
    public ThreatFoxDataAdapter.Config.Builder caseInsensitiveLookup(Boolean caseInsensitiveLookup) {
      this.caseInsensitiveLookup = Optional.of(caseInsensitiveLookup);
      return this;
    }

    @Override
    public ThreatFoxDataAdapter.Config build() {
      // Example: with type set but refreshInterval never called, set$0 is 0 and the message reads
      // "Missing required properties: refreshInterval".
      if (set$0 != 1 || this.type == null) {
        StringBuilder missing = new StringBuilder();
        if (this.type == null) {
          missing.append(" type");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" refreshInterval");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ThreatFoxDataAdapter_Config(
          this.type,
          this.refreshInterval,
          this.includeOlderIocs,
          this.caseInsensitiveLookup);
    }
  }

}
