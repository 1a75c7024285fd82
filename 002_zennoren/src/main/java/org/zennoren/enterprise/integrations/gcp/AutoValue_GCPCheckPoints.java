/*
 * Immutable implementation of GCPCheckPoints with one required type string and six nullable
 * checkpoint times, each exposed through an accessor whose @JsonProperty names its JSON key.
 * Instances come only from the nested Builder, whose build rejects a missing type, so type is
 * never null in a built object. equals accepts any GCPCheckPoints and compares through its
 * accessors, treating two nulls as equal. hashCode folds the same seven fields, so equal objects
 * hash alike.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Package-private and final, so code outside this package sees it only as GCPCheckPoints.
 */
final class AutoValue_GCPCheckPoints extends GCPCheckPoints {

  private final String type;

  private final @Nullable DateTime vpcTime;

  private final @Nullable DateTime firewallTime;

  private final @Nullable DateTime auditActivityTime;

  private final @Nullable DateTime auditAccessTime;

  private final @Nullable DateTime auditSystemEventTime;

  private final @Nullable DateTime auditPolicyDeniedTime;

  /**
   * Private; the only caller is Builder.build, which has already checked type for null, so no
   * checks are repeated here.
   */
  private AutoValue_GCPCheckPoints(
      String type,
      @Nullable DateTime vpcTime,
      @Nullable DateTime firewallTime,
      @Nullable DateTime auditActivityTime,
      @Nullable DateTime auditAccessTime,
      @Nullable DateTime auditSystemEventTime,
      @Nullable DateTime auditPolicyDeniedTime) {
    this.type = type;
    this.vpcTime = vpcTime;
    this.firewallTime = firewallTime;
    this.auditActivityTime = auditActivityTime;
    this.auditAccessTime = auditAccessTime;
    this.auditSystemEventTime = auditSystemEventTime;
    this.auditPolicyDeniedTime = auditPolicyDeniedTime;
  }

  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  @JsonProperty("gcp_vpc_checkpoint")
  @Override
  public @Nullable DateTime vpcTime() {
    return vpcTime;
  }

  @JsonProperty("gcp_firewall_checkpoint")
  @Override
  public @Nullable DateTime firewallTime() {
    return firewallTime;
  }

  @JsonProperty("gcp_audit_activity_checkpoint")
  @Override
  public @Nullable DateTime auditActivityTime() {
    return auditActivityTime;
  }

  @JsonProperty("gcp_audit_data_access_checkpoint")
  @Override
  public @Nullable DateTime auditAccessTime() {
    return auditAccessTime;
  }

  @JsonProperty("gcp_audit_system_event_checkpoint")
  @Override
  public @Nullable DateTime auditSystemEventTime() {
    return auditSystemEventTime;
  }

  @JsonProperty("gcp_audit_policy_denied_checkpoint")
  @Override
  public @Nullable DateTime auditPolicyDeniedTime() {
    return auditPolicyDeniedTime;
  }

  @Override
  public String toString() {
    // Null times are printed as the text null rather than skipped, so every field always appears.
    return "GCPCheckPoints{"
        + "type=" + type + ", "
        + "vpcTime=" + vpcTime + ", "
        + "firewallTime=" + firewallTime + ", "
        + "auditActivityTime=" + auditActivityTime + ", "
        + "auditAccessTime=" + auditAccessTime + ", "
        + "auditSystemEventTime=" + auditSystemEventTime + ", "
        + "auditPolicyDeniedTime=" + auditPolicyDeniedTime
        + "}";
  }

  /**
   * Compares against the abstract type, not this class, so another GCPCheckPoints implementation
   * with equal accessor values counts as equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GCPCheckPoints) {
      GCPCheckPoints that = (GCPCheckPoints) o;
      // type is dereferenced directly because build guarantees it is non-null; each nullable time
      // is null-checked first.
      return type.equals(that.type())
          && (vpcTime == null ? that.vpcTime() == null : vpcTime.equals(that.vpcTime()))
          && (firewallTime == null ? that.firewallTime() == null : firewallTime.equals(that.firewallTime()))
          && (auditActivityTime == null ? that.auditActivityTime() == null : auditActivityTime.equals(that.auditActivityTime()))
          && (auditAccessTime == null ? that.auditAccessTime() == null : auditAccessTime.equals(that.auditAccessTime()))
          && (auditSystemEventTime == null ? that.auditSystemEventTime() == null : auditSystemEventTime.equals(that.auditSystemEventTime()))
          && (auditPolicyDeniedTime == null ? that.auditPolicyDeniedTime() == null : auditPolicyDeniedTime.equals(that.auditPolicyDeniedTime()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003, then XORs in one field's hash, with int overflow wrapping;
    // a null field XORs 0. Example: starting from 1, the first step gives 1000003 ^
    // type.hashCode(). With all six times null, the remaining six steps only multiply by 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= vpcTime == null ? 0 : vpcTime.hashCode();
    h$ *= 1000003;
    h$ ^= firewallTime == null ? 0 : firewallTime.hashCode();
    h$ *= 1000003;
    h$ ^= auditActivityTime == null ? 0 : auditActivityTime.hashCode();
    h$ *= 1000003;
    h$ ^= auditAccessTime == null ? 0 : auditAccessTime.hashCode();
    h$ *= 1000003;
    h$ ^= auditSystemEventTime == null ? 0 : auditSystemEventTime.hashCode();
    h$ *= 1000003;
    h$ ^= auditPolicyDeniedTime == null ? 0 : auditPolicyDeniedTime.hashCode();
    return h$;
  }

  /**
   * Mutable collector for the seven values; each setter returns this, so calls can be chained
   * before build.
   */
  static final class Builder extends GCPCheckPoints.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private DateTime vpcTime;
    private DateTime firewallTime;
    private DateTime auditActivityTime;
    private DateTime auditAccessTime;
    private DateTime auditSystemEventTime;
    private DateTime auditPolicyDeniedTime;
    Builder() {
    }
    @Override
    public GCPCheckPoints.Builder type(String type) {
      // A null type fails at once, when it is set, not later in build; the time setters accept
      // null, which is the same as never setting them.
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder vpcTime(@Nullable DateTime vpcTime) {
      this.vpcTime = vpcTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder firewallTime(@Nullable DateTime firewallTime) {
      this.firewallTime = firewallTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditActivityTime(@Nullable DateTime auditActivityTime) {
      this.auditActivityTime = auditActivityTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditAccessTime(@Nullable DateTime auditAccessTime) {
      this.auditAccessTime = auditAccessTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditSystemEventTime(@Nullable DateTime auditSystemEventTime) {
      this.auditSystemEventTime = auditSystemEventTime;
      return this;
    }
    @Override
    public GCPCheckPoints.Builder auditPolicyDeniedTime(@Nullable DateTime auditPolicyDeniedTime) {
      this.auditPolicyDeniedTime = auditPolicyDeniedTime;
      return this;
    }
    @Override
    public GCPCheckPoints build() {
      // Reached when type was never set, for example on a Builder made directly instead of through
      // GCPCheckPoints.builder, which presets it; the message reads "Missing required properties:
      // type".
      if (this.type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GCPCheckPoints(
          this.type,
          this.vpcTime,
          this.firewallTime,
          this.auditActivityTime,
          this.auditAccessTime,
          this.auditSystemEventTime,
          this.auditPolicyDeniedTime);
    }
  }

}
