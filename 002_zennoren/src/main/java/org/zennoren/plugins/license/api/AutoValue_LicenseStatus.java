/*
 * Holds one immutable snapshot of a license check's outcome: the violation, expiry and trial
 * flags, the time since and until expiry, the license and audience it concerns, the recorded
 * traffic violation times, and the traffic limit. Most properties carry a snake_case JSON name. A
 * nested Builder gathers values through setters, and build() creates the instance only when all
 * fifteen properties are present; otherwise it throws and names the missing ones. toBuilder()
 * seeds a builder from an existing status so that selected flags can be changed, and equals and
 * hashCode cover every property.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseStatus extends LicenseStatus {

  private final boolean violated;

  private final boolean expired;

  private final boolean expirationUpcoming;

  /**
   * Both durations must be non-null even when the matching state does not apply, because build()
   * requires every Duration to be given.
   */
  private final Duration expiredSince;

  private final Duration expiresIn;

  private final boolean trial;

  private final License license;

  /**
   * Equality on this field is list equality, so the same timestamps in a different order make two
   * statuses unequal.
   */
  private final List<DateTime> trafficLimitViolations;

  private final boolean trafficExceeded;

  private final boolean clusterNotCovered;

  private final boolean nodesExceeded;

  private final boolean remoteChecksFailed;

  private final boolean active;

  private final Licensee audience;

  private final long trafficLimit;

  /**
   * Reached only from build(), which has already checked that every reference argument is
   * non-null.
   */
  private AutoValue_LicenseStatus(
      boolean violated,
      boolean expired,
      boolean expirationUpcoming,
      Duration expiredSince,
      Duration expiresIn,
      boolean trial,
      License license,
      List<DateTime> trafficLimitViolations,
      boolean trafficExceeded,
      boolean clusterNotCovered,
      boolean nodesExceeded,
      boolean remoteChecksFailed,
      boolean active,
      Licensee audience,
      long trafficLimit) {
    this.violated = violated;
    this.expired = expired;
    this.expirationUpcoming = expirationUpcoming;
    this.expiredSince = expiredSince;
    this.expiresIn = expiresIn;
    this.trial = trial;
    this.license = license;
    this.trafficLimitViolations = trafficLimitViolations;
    this.trafficExceeded = trafficExceeded;
    this.clusterNotCovered = clusterNotCovered;
    this.nodesExceeded = nodesExceeded;
    this.remoteChecksFailed = remoteChecksFailed;
    this.active = active;
    this.audience = audience;
    this.trafficLimit = trafficLimit;
  }

  /**
   * Each JsonProperty fixes the snake_case key written for that accessor, for example
   * expiration_upcoming.
   */
  @JsonProperty("violated")
  @Override
  public boolean violated() {
    return violated;
  }

  @JsonProperty("expired")
  @Override
  public boolean expired() {
    return expired;
  }

  @JsonProperty("expiration_upcoming")
  @Override
  public boolean expirationUpcoming() {
    return expirationUpcoming;
  }

  @JsonProperty("expired_since")
  @Override
  public Duration expiredSince() {
    return expiredSince;
  }

  @JsonProperty("expires_in")
  @Override
  public Duration expiresIn() {
    return expiresIn;
  }

  @JsonProperty("trial")
  @Override
  public boolean trial() {
    return trial;
  }

  @JsonProperty("license")
  @Override
  public License license() {
    return license;
  }

  @JsonProperty("traffic_limit_violations")
  @Override
  public List<DateTime> trafficLimitViolations() {
    return trafficLimitViolations;
  }

  @JsonProperty("traffic_exceeded")
  @Override
  public boolean trafficExceeded() {
    return trafficExceeded;
  }

  @JsonProperty("cluster_not_covered")
  @Override
  public boolean clusterNotCovered() {
    return clusterNotCovered;
  }

  @JsonProperty("nodes_exceeded")
  @Override
  public boolean nodesExceeded() {
    return nodesExceeded;
  }

  @JsonProperty("remote_checks_failed")
  @Override
  public boolean remoteChecksFailed() {
    return remoteChecksFailed;
  }

  @JsonProperty("active")
  @Override
  public boolean active() {
    return active;
  }

  @JsonProperty("audience")
  @Override
  public Licensee audience() {
    return audience;
  }

  /**
   * Unlike the other accessors, trafficLimit() has no JsonProperty in this class.
   */
  @Override
  public long trafficLimit() {
    return trafficLimit;
  }

  @Override
  public String toString() {
    return "LicenseStatus{"
        + "violated=" + violated + ", "
        + "expired=" + expired + ", "
        + "expirationUpcoming=" + expirationUpcoming + ", "
        + "expiredSince=" + expiredSince + ", "
        + "expiresIn=" + expiresIn + ", "
        + "trial=" + trial + ", "
        + "license=" + license + ", "
        + "trafficLimitViolations=" + trafficLimitViolations + ", "
        + "trafficExceeded=" + trafficExceeded + ", "
        + "clusterNotCovered=" + clusterNotCovered + ", "
        + "nodesExceeded=" + nodesExceeded + ", "
        + "remoteChecksFailed=" + remoteChecksFailed + ", "
        + "active=" + active + ", "
        + "audience=" + audience + ", "
        + "trafficLimit=" + trafficLimit
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any LicenseStatus through its accessors, so values from another implementation
    // can be equal.
    if (o instanceof LicenseStatus) {
      LicenseStatus that = (LicenseStatus) o;
      // Booleans and the long use ==. The durations, license, list and audience use equals on this
      // side, which is non-null because of how instances are built.
      return this.violated == that.violated()
          && this.expired == that.expired()
          && this.expirationUpcoming == that.expirationUpcoming()
          && this.expiredSince.equals(that.expiredSince())
          && this.expiresIn.equals(that.expiresIn())
          && this.trial == that.trial()
          && this.license.equals(that.license())
          && this.trafficLimitViolations.equals(that.trafficLimitViolations())
          && this.trafficExceeded == that.trafficExceeded()
          && this.clusterNotCovered == that.clusterNotCovered()
          && this.nodesExceeded == that.nodesExceeded()
          && this.remoteChecksFailed == that.remoteChecksFailed()
          && this.active == that.active()
          && this.audience.equals(that.audience())
          && this.trafficLimit == that.trafficLimit();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Applies the same chain over all fifteen fields in declaration order: multiply by 1000003,
    // then XOR. Each boolean contributes 1231 or 1237, the values Boolean.hashCode gives.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.violated ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.expired ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.expirationUpcoming ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.expiredSince.hashCode();
    h$ *= 1000003;
    h$ ^= this.expiresIn.hashCode();
    h$ *= 1000003;
    h$ ^= this.trial ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.license.hashCode();
    h$ *= 1000003;
    h$ ^= this.trafficLimitViolations.hashCode();
    h$ *= 1000003;
    h$ ^= this.trafficExceeded ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.clusterNotCovered ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.nodesExceeded ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.remoteChecksFailed ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.active ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.audience.hashCode();
    h$ *= 1000003;
    // Folds the long to an int the way Long.hashCode does. A limit of 7 gives 0 ^ 7 = 7, while
    // 2^32 gives 1 ^ 2^32, whose low 32 bits are 1.
    h$ ^= (int) ((this.trafficLimit >>> 32) ^ this.trafficLimit);
    return h$;
  }

  @Override
  public LicenseStatus.Builder toBuilder() {
    // Copies all fifteen values into a new builder, so a caller can change a few flags and build a
    // separate status.
    return new AutoValue_LicenseStatus.Builder(this);
  }

  /**
   * Reference properties count as given when they are non-null; each primitive property instead
   * records its setter call as a bit in set$0.
   */
  static final class Builder extends LicenseStatus.Builder {
    private boolean violated;
    private boolean expired;
    private boolean expirationUpcoming;
    private @Nullable Duration expiredSince;
    private @Nullable Duration expiresIn;
    private boolean trial;
    private @Nullable License license;
    private @Nullable List<DateTime> trafficLimitViolations;
    private boolean trafficExceeded;
    private boolean clusterNotCovered;
    private boolean nodesExceeded;
    private boolean remoteChecksFailed;
    private boolean active;
    private @Nullable Licensee audience;
    private long trafficLimit;
    /**
     * A short is used because ten primitive properties need ten bits, more than a byte holds: 1
     * violated, 2 expired, 4 expirationUpcoming, 8 trial, 16 trafficExceeded, 32
     * clusterNotCovered, 64 nodesExceeded, 128 remoteChecksFailed, 256 active, 512 trafficLimit.
     * The value 1023 means all of them are set.
     */
    private short set$0;

    /**
     * Starts with every bit clear and every reference null, so build() fails until each setter has
     * run.
     */
    Builder() {
    }

    Builder(LicenseStatus source) {
      this.violated = source.violated();
      this.expired = source.expired();
      this.expirationUpcoming = source.expirationUpcoming();
      this.expiredSince = source.expiredSince();
      this.expiresIn = source.expiresIn();
      this.trial = source.trial();
      this.license = source.license();
      this.trafficLimitViolations = source.trafficLimitViolations();
      this.trafficExceeded = source.trafficExceeded();
      this.clusterNotCovered = source.clusterNotCovered();
      this.nodesExceeded = source.nodesExceeded();
      this.remoteChecksFailed = source.remoteChecksFailed();
      this.active = source.active();
      this.audience = source.audience();
      this.trafficLimit = source.trafficLimit();
      // 1023 marks all ten primitive properties as set, because the source supplied each of them.
      set$0 = (short) 1023;
    }

    @Override
    public LicenseStatus.Builder violated(boolean violated) {
      this.violated = violated;
      // The bit records that the setter ran, so a false passed in counts as given, unlike the
      // default false left in place when the setter is never called.
      set$0 |= 1;
      return this;
    }

    @Override
    public LicenseStatus.Builder expired(boolean expired) {
      this.expired = expired;
      set$0 |= 2;
      return this;
    }

    @Override
    public LicenseStatus.Builder expirationUpcoming(boolean expirationUpcoming) {
      this.expirationUpcoming = expirationUpcoming;
      set$0 |= 4;
      return this;
    }

    @Override
    public LicenseStatus.Builder expiredSince(Duration expiredSince) {
      // Fails at once on null, so a missing duration surfaces at the caller and not later at
      // build().
      if (expiredSince == null) {
        throw new NullPointerException("Null expiredSince");
      }
      this.expiredSince = expiredSince;
      return this;
    }

    @Override
    public LicenseStatus.Builder expiresIn(Duration expiresIn) {
      if (expiresIn == null) {
        throw new NullPointerException("Null expiresIn");
      }
      this.expiresIn = expiresIn;
      return this;
    }

    @Override
    public LicenseStatus.Builder trial(boolean trial) {
      this.trial = trial;
      set$0 |= 8;
      return this;
    }

    @Override
    public LicenseStatus.Builder license(License license) {
      if (license == null) {
        throw new NullPointerException("Null license");
      }
      this.license = license;
      return this;
    }

    /**
     * Accepts an empty list; only null is rejected.
     */
    @Override
    public LicenseStatus.Builder trafficLimitViolations(List<DateTime> trafficLimitViolations) {
      if (trafficLimitViolations == null) {
        throw new NullPointerException("Null trafficLimitViolations");
      }
      this.trafficLimitViolations = trafficLimitViolations;
      return this;
    }

    @Override
    public LicenseStatus.Builder trafficExceeded(boolean trafficExceeded) {
      this.trafficExceeded = trafficExceeded;
      set$0 |= 16;
      return this;
    }

    @Override
    public LicenseStatus.Builder clusterNotCovered(boolean clusterNotCovered) {
      this.clusterNotCovered = clusterNotCovered;
      set$0 |= 32;
      return this;
    }

    @Override
    public LicenseStatus.Builder nodesExceeded(boolean nodesExceeded) {
      this.nodesExceeded = nodesExceeded;
      set$0 |= 64;
      return this;
    }

    @Override
    public LicenseStatus.Builder remoteChecksFailed(boolean remoteChecksFailed) {
      this.remoteChecksFailed = remoteChecksFailed;
      set$0 |= 128;
      return this;
    }

    @Override
    public LicenseStatus.Builder active(boolean active) {
      this.active = active;
      set$0 |= 256;
      return this;
    }

    @Override
    public LicenseStatus.Builder audience(Licensee audience) {
      if (audience == null) {
        throw new NullPointerException("Null audience");
      }
      this.audience = audience;
      return this;
    }

    @Override
    public LicenseStatus.Builder trafficLimit(long trafficLimit) {
      this.trafficLimit = trafficLimit;
      set$0 |= 512;
      return this;
    }

    @Override
    public LicenseStatus build() {
      // All ten bits and all five references must be present. A builder that missed only
      // active(...) has set$0 = 767 and does not pass this check.
      if (set$0 == 1023
          && this.expiredSince != null
          && this.expiresIn != null
          && this.license != null
          && this.trafficLimitViolations != null
          && this.audience != null) {
        return new AutoValue_LicenseStatus(
            this.violated,
            this.expired,
            this.expirationUpcoming,
            this.expiredSince,
            this.expiresIn,
            this.trial,
            this.license,
            this.trafficLimitViolations,
            this.trafficExceeded,
            this.clusterNotCovered,
            this.nodesExceeded,
            this.remoteChecksFailed,
            this.active,
            this.audience,
            this.trafficLimit);
      }
      // Lists each absent property in declaration order, using null to detect reference properties
      // and a clear bit to detect primitive ones. In the 767 case the message is "Missing required
      // properties: active".
      StringBuilder missing = new StringBuilder();
      if ((set$0 & 1) == 0) {
        missing.append(" violated");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" expired");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" expirationUpcoming");
      }
      if (this.expiredSince == null) {
        missing.append(" expiredSince");
      }
      if (this.expiresIn == null) {
        missing.append(" expiresIn");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" trial");
      }
      if (this.license == null) {
        missing.append(" license");
      }
      if (this.trafficLimitViolations == null) {
        missing.append(" trafficLimitViolations");
      }
      if ((set$0 & 16) == 0) {
        missing.append(" trafficExceeded");
      }
      if ((set$0 & 32) == 0) {
        missing.append(" clusterNotCovered");
      }
      if ((set$0 & 64) == 0) {
        missing.append(" nodesExceeded");
      }
      if ((set$0 & 128) == 0) {
        missing.append(" remoteChecksFailed");
      }
      if ((set$0 & 256) == 0) {
        missing.append(" active");
      }
      if (this.audience == null) {
        missing.append(" audience");
      }
      if ((set$0 & 512) == 0) {
        missing.append(" trafficLimit");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }
}
