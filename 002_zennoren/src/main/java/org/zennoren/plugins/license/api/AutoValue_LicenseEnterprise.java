/*
 * Holds one immutable set of enterprise license terms (cluster IDs, node count, remote-check and
 * traffic limits, and the expiration warning window) and maps each to a snake_case JSON name.
 * Instances come only from the nested Builder, whose setters fill in values and whose build()
 * checks that every property was given before it calls the private constructor. toBuilder() seeds
 * a builder from an existing value, so a caller can change one property and build a new instance.
 * Equality and hashing cover all eight properties.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Set;

import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseEnterprise extends LicenseEnterprise {

  /**
   * Never null once built, because the setter rejects null and build() refuses to run when this is
   * missing.
   */
  private final Set<String> clusterIds;

  private final int numberOfNodes;

  private final boolean requireRemoteCheck;

  private final int allowedRemoteCheckFailures;

  private final long trafficLimit;

  private final Duration trafficCheckRange;

  private final int allowedTrafficViolations;

  private final Duration expirationWarningRange;

  /**
   * Private and does no checks of its own; only build() calls it, after it has verified that every
   * property is present, so null reference fields cannot arrive here.
   */
  private AutoValue_LicenseEnterprise(
      Set<String> clusterIds,
      int numberOfNodes,
      boolean requireRemoteCheck,
      int allowedRemoteCheckFailures,
      long trafficLimit,
      Duration trafficCheckRange,
      int allowedTrafficViolations,
      Duration expirationWarningRange) {
    this.clusterIds = clusterIds;
    this.numberOfNodes = numberOfNodes;
    this.requireRemoteCheck = requireRemoteCheck;
    this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
    this.trafficLimit = trafficLimit;
    this.trafficCheckRange = trafficCheckRange;
    this.allowedTrafficViolations = allowedTrafficViolations;
    this.expirationWarningRange = expirationWarningRange;
  }

  /**
   * Each accessor's JsonProperty gives the snake_case key used for that property in JSON, for
   * example cluster_ids here.
   */
  @JsonProperty("cluster_ids")
  @Override
  public Set<String> clusterIds() {
    return clusterIds;
  }

  @JsonProperty("number_of_nodes")
  @Override
  public int numberOfNodes() {
    return numberOfNodes;
  }

  @JsonProperty("require_remote_check")
  @Override
  public boolean requireRemoteCheck() {
    return requireRemoteCheck;
  }

  @JsonProperty("allowed_remote_check_failures")
  @Override
  public int allowedRemoteCheckFailures() {
    return allowedRemoteCheckFailures;
  }

  @JsonProperty("traffic_limit")
  @Override
  public long trafficLimit() {
    return trafficLimit;
  }

  @JsonProperty("traffic_check_range")
  @Override
  public Duration trafficCheckRange() {
    return trafficCheckRange;
  }

  @JsonProperty("allowed_traffic_violations")
  @Override
  public int allowedTrafficViolations() {
    return allowedTrafficViolations;
  }

  @JsonProperty("expiration_warning_range")
  @Override
  public Duration expirationWarningRange() {
    return expirationWarningRange;
  }

  @Override
  public String toString() {
    return "LicenseEnterprise{"
        + "clusterIds=" + clusterIds + ", "
        + "numberOfNodes=" + numberOfNodes + ", "
        + "requireRemoteCheck=" + requireRemoteCheck + ", "
        + "allowedRemoteCheckFailures=" + allowedRemoteCheckFailures + ", "
        + "trafficLimit=" + trafficLimit + ", "
        + "trafficCheckRange=" + trafficCheckRange + ", "
        + "allowedTrafficViolations=" + allowedTrafficViolations + ", "
        + "expirationWarningRange=" + expirationWarningRange
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LicenseEnterprise, not only this class, and reads the other side through its
    // accessors, so another implementation holding equal values compares equal.
    if (o instanceof LicenseEnterprise) {
      LicenseEnterprise that = (LicenseEnterprise) o;
      // Reference fields use equals and primitives use ==. A Set compares by membership, so two
      // sets with the same IDs in a different iteration order are equal.
      return this.clusterIds.equals(that.clusterIds())
          && this.numberOfNodes == that.numberOfNodes()
          && this.requireRemoteCheck == that.requireRemoteCheck()
          && this.allowedRemoteCheckFailures == that.allowedRemoteCheckFailures()
          && this.trafficLimit == that.trafficLimit()
          && this.trafficCheckRange.equals(that.trafficCheckRange())
          && this.allowedTrafficViolations == that.allowedTrafficViolations()
          && this.expirationWarningRange.equals(that.expirationWarningRange());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each field in declaration order multiplies by 1000003 and then XORs in
    // that field's hash, so the order of fields affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.clusterIds.hashCode();
    h$ *= 1000003;
    h$ ^= this.numberOfNodes;
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= this.requireRemoteCheck ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.allowedRemoteCheckFailures;
    h$ *= 1000003;
    // Folds the long into an int the way Long.hashCode does: for trafficLimit 2^32 + 5, the high
    // half 1 XOR the value gives 2^32 + 4, whose low 32 bits are 4.
    h$ ^= (int) ((this.trafficLimit >>> 32) ^ this.trafficLimit);
    h$ *= 1000003;
    h$ ^= this.trafficCheckRange.hashCode();
    h$ *= 1000003;
    h$ ^= this.allowedTrafficViolations;
    h$ *= 1000003;
    h$ ^= this.expirationWarningRange.hashCode();
    return h$;
  }

  @Override
  public LicenseEnterprise.Builder toBuilder() {
    // Copies every current value into a new builder, so callers can change some properties and
    // build a separate instance while this one stays as it is.
    return new AutoValue_LicenseEnterprise.Builder(this);
  }

  /**
   * A reference property counts as set when it is non-null. Primitive properties have no null, so
   * each one gets a bit in set$0 that records that its setter ran.
   */
  static final class Builder extends LicenseEnterprise.Builder {
    private @Nullable Set<String> clusterIds;
    private int numberOfNodes;
    private boolean requireRemoteCheck;
    private int allowedRemoteCheckFailures;
    private long trafficLimit;
    private @Nullable Duration trafficCheckRange;
    private int allowedTrafficViolations;
    private @Nullable Duration expirationWarningRange;
    /**
     * Bits: 1 numberOfNodes, 2 requireRemoteCheck, 4 allowedRemoteCheckFailures, 8 trafficLimit,
     * 16 allowedTrafficViolations; the value 31 means all five were set.
     */
    private byte set$0;

    /**
     * Starts with all bits clear and all references null, so build() fails until every setter has
     * been called.
     */
    Builder() {
    }

    Builder(LicenseEnterprise source) {
      this.clusterIds = source.clusterIds();
      this.numberOfNodes = source.numberOfNodes();
      this.requireRemoteCheck = source.requireRemoteCheck();
      this.allowedRemoteCheckFailures = source.allowedRemoteCheckFailures();
      this.trafficLimit = source.trafficLimit();
      this.trafficCheckRange = source.trafficCheckRange();
      this.allowedTrafficViolations = source.allowedTrafficViolations();
      this.expirationWarningRange = source.expirationWarningRange();
      // Marks all five primitive bits as set, because their values were taken from the source.
      set$0 = (byte) 31;
    }

    @Override
    public LicenseEnterprise.Builder clusterIds(Set<String> clusterIds) {
      // Rejects null at once, so a bad value fails at the call site instead of later at build().
      if (clusterIds == null) {
        throw new NullPointerException("Null clusterIds");
      }
      this.clusterIds = clusterIds;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder numberOfNodes(int numberOfNodes) {
      this.numberOfNodes = numberOfNodes;
      // The bit is needed because a value of 0 looks the same as an int that was never set.
      set$0 |= 1;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder requireRemoteCheck(boolean requireRemoteCheck) {
      this.requireRemoteCheck = requireRemoteCheck;
      set$0 |= 2;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder allowedRemoteCheckFailures(int allowedRemoteCheckFailures) {
      this.allowedRemoteCheckFailures = allowedRemoteCheckFailures;
      set$0 |= 4;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder trafficLimit(long trafficLimit) {
      this.trafficLimit = trafficLimit;
      set$0 |= 8;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder trafficCheckRange(Duration trafficCheckRange) {
      if (trafficCheckRange == null) {
        throw new NullPointerException("Null trafficCheckRange");
      }
      this.trafficCheckRange = trafficCheckRange;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder allowedTrafficViolations(int allowedTrafficViolations) {
      this.allowedTrafficViolations = allowedTrafficViolations;
      set$0 |= 16;
      return this;
    }

    @Override
    public LicenseEnterprise.Builder expirationWarningRange(Duration expirationWarningRange) {
      if (expirationWarningRange == null) {
        throw new NullPointerException("Null expirationWarningRange");
      }
      this.expirationWarningRange = expirationWarningRange;
      return this;
    }

    @Override
    public LicenseEnterprise build() {
      // Succeeds only when all five bits are set and all three references are non-null.
      if (set$0 == 31
          && this.clusterIds != null
          && this.trafficCheckRange != null
          && this.expirationWarningRange != null) {
        return new AutoValue_LicenseEnterprise(
            this.clusterIds,
            this.numberOfNodes,
            this.requireRemoteCheck,
            this.allowedRemoteCheckFailures,
            this.trafficLimit,
            this.trafficCheckRange,
            this.allowedTrafficViolations,
            this.expirationWarningRange);
      }
      // Collects every absent property in declaration order. For example, if only numberOfNodes
      // and trafficLimit were set (set$0 = 9) and the three references are present, the message
      // ends " requireRemoteCheck allowedRemoteCheckFailures allowedTrafficViolations".
      StringBuilder missing = new StringBuilder();
      if (this.clusterIds == null) {
        missing.append(" clusterIds");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" numberOfNodes");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" requireRemoteCheck");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" allowedRemoteCheckFailures");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" trafficLimit");
      }
      if (this.trafficCheckRange == null) {
        missing.append(" trafficCheckRange");
      }
      if ((set$0 & 16) == 0) {
        missing.append(" allowedTrafficViolations");
      }
      if (this.expirationWarningRange == null) {
        missing.append(" expirationWarningRange");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }
}
