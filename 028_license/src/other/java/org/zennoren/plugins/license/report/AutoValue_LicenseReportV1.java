/*
 * Immutable license report value together with the builder that creates it. Callers, or Jackson
 * through the builder, set each property; autoBuild then checks that all eight were set and calls
 * the private constructor, which is the only way instances are made here. The builder tracks unset
 * primitives by holding them as boxed Integer and Boolean fields that stay null until a setter
 * runs. The getters expose every field to JSON, with trafficTampered written under the key
 * traffic_tampered.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_LicenseReportV1 extends LicenseReportV1 {

  private final int version;
  private final String nonce;
  private final String licenseId;
  private final String clusterId;
  private final boolean violation;
  private final boolean expired;
  private final boolean trafficTampered;
  private final TrafficHistogram traffic;

  // Null checks are done by the builder setters.
  private AutoValue_LicenseReportV1(
      int version,
      String nonce,
      String licenseId,
      String clusterId,
      boolean violation,
      boolean expired,
      boolean trafficTampered,
      TrafficHistogram traffic) {
    this.version = version;
    this.nonce = nonce;
    this.licenseId = licenseId;
    this.clusterId = clusterId;
    this.violation = violation;
    this.expired = expired;
    this.trafficTampered = trafficTampered;
    this.traffic = traffic;
  }

  @JsonProperty
  @Override
  public int version() {
    return version;
  }

  @JsonProperty
  @Override
  public String nonce() {
    return nonce;
  }

  @JsonProperty
  @Override
  public String licenseId() {
    return licenseId;
  }

  @JsonProperty
  @Override
  public String clusterId() {
    return clusterId;
  }

  @JsonProperty
  @Override
  public boolean violation() {
    return violation;
  }

  @JsonProperty
  @Override
  public boolean expired() {
    return expired;
  }

  /**
   * Uses a snake-case name so the serialized key matches the one the builder setter reads back.
   */
  @JsonProperty("traffic_tampered")
  @Override
  public boolean trafficTampered() {
    return trafficTampered;
  }

  @JsonProperty
  @Override
  public TrafficHistogram traffic() {
    return traffic;
  }

  @Override
  public String toString() {
    return "LicenseReportV1{"
         + "version=" + version + ", "
         + "nonce=" + nonce + ", "
         + "licenseId=" + licenseId + ", "
         + "clusterId=" + clusterId + ", "
         + "violation=" + violation + ", "
         + "expired=" + expired + ", "
         + "trafficTampered=" + trafficTampered + ", "
         + "traffic=" + traffic
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseReportV1) {
      LicenseReportV1 that = (LicenseReportV1) o;
      // Primitives compare with == and objects with equals. No object field can be null, because
      // the builder refuses null references and reports missing ones.
      return this.version == that.version()
          && this.nonce.equals(that.nonce())
          && this.licenseId.equals(that.licenseId())
          && this.clusterId.equals(that.clusterId())
          && this.violation == that.violation()
          && this.expired == that.expired()
          && this.trafficTampered == that.trafficTampered()
          && this.traffic.equals(that.traffic());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= version;
    h *= 1000003;
    h ^= nonce.hashCode();
    h *= 1000003;
    h ^= licenseId.hashCode();
    h *= 1000003;
    h ^= clusterId.hashCode();
    h *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode returns for true and false, so these booleans
    // hash the same way the boxed type would.
    h ^= violation ? 1231 : 1237;
    h *= 1000003;
    h ^= expired ? 1231 : 1237;
    h *= 1000003;
    h ^= trafficTampered ? 1231 : 1237;
    h *= 1000003;
    h ^= traffic.hashCode();
    return h;
  }

  /**
   * Mutable and not synchronized. Each setter stores into a field that starts as null, and a later
   * call overwrites an earlier one.
   */
  static final class Builder extends LicenseReportV1.Builder {
    private Integer version;
    private String nonce;
    private String licenseId;
    private String clusterId;
    private Boolean violation;
    private Boolean expired;
    private Boolean trafficTampered;
    private TrafficHistogram traffic;
    Builder() {
    }
    @java.lang.Override
    public LicenseReportV1.Builder version(int version) {
      // The value is autoboxed into Integer, so a call with 0 still counts as set.
      this.version = version;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder nonce(String nonce) {
      // Reference setters throw at call time rather than waiting for build, so a null never
      // reaches the missing-property check.
      if (nonce == null) {
        throw new NullPointerException("Null nonce");
      }
      this.nonce = nonce;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder licenseId(String licenseId) {
      if (licenseId == null) {
        throw new NullPointerException("Null licenseId");
      }
      this.licenseId = licenseId;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder clusterId(String clusterId) {
      if (clusterId == null) {
        throw new NullPointerException("Null clusterId");
      }
      this.clusterId = clusterId;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder violation(boolean violation) {
      this.violation = violation;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder expired(boolean expired) {
      this.expired = expired;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder trafficTampered(boolean trafficTampered) {
      this.trafficTampered = trafficTampered;
      return this;
    }
    @java.lang.Override
    public LicenseReportV1.Builder traffic(TrafficHistogram traffic) {
      if (traffic == null) {
        throw new NullPointerException("Null traffic");
      }
      this.traffic = traffic;
      return this;
    }
    @java.lang.Override
    LicenseReportV1 autoBuild() {
      // Collects a space-separated list of every unset property so that one exception reports them
      // all. For example, with only version and nonce set, the message is "Missing required
      // properties: licenseId clusterId violation expired trafficTampered traffic".
      String missing = "";
      if (this.version == null) {
        missing += " version";
      }
      if (this.nonce == null) {
        missing += " nonce";
      }
      if (this.licenseId == null) {
        missing += " licenseId";
      }
      if (this.clusterId == null) {
        missing += " clusterId";
      }
      if (this.violation == null) {
        missing += " violation";
      }
      if (this.expired == null) {
        missing += " expired";
      }
      if (this.trafficTampered == null) {
        missing += " trafficTampered";
      }
      if (this.traffic == null) {
        missing += " traffic";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed values unbox here, which cannot throw because the check above has ruled out null
      // for each one.
      return new AutoValue_LicenseReportV1(
          this.version,
          this.nonce,
          this.licenseId,
          this.clusterId,
          this.violation,
          this.expired,
          this.trafficTampered,
          this.traffic);
    }
  }

}
