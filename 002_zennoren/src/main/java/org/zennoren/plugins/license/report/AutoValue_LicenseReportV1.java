/*
 * Represents one immutable license report whose traffic is a TrafficHistogram, with a Builder that
 * collects the eight properties and checks them before constructing the report. The Builder's
 * setters store values. For the four primitive properties they also record in a bit mask that the
 * setter was called. autoBuild then either throws an exception naming every missing property or
 * passes all values to the private constructor. The accessors expose the fields to Jackson, and
 * equals, hashCode and toString all cover the same eight properties in the same order.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Only the nested Builder calls the private constructor, and it first rejects null references, so
 * the reference fields here are never null.
 */
final class AutoValue_LicenseReportV1 extends LicenseReportV1 {

  private final int version;

  private final String nonce;

  private final String licenseId;

  private final String clusterId;

  private final boolean violation;

  private final boolean expired;

  private final boolean trafficTampered;

  private final TrafficHistogram traffic;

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
   * Only this property has an explicit JSON name; the other properties use their accessor names.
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
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LicenseReportV1, not only this class, and compares it through its accessors. The
    // reference fields can be dereferenced without a null check because the builder never lets
    // them be null.
    if (o instanceof LicenseReportV1) {
      LicenseReportV1 that = (LicenseReportV1) o;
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
    // Folds in each property by multiplying the running value by 1000003 and then XORing in that
    // property's hash. Booleans contribute 1231 for true and 1237 for false, the values
    // Boolean.hashCode uses. The int overflow is harmless here, and equal reports hash alike
    // because the same properties are mixed in the same order.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= version;
    h$ *= 1000003;
    h$ ^= nonce.hashCode();
    h$ *= 1000003;
    h$ ^= licenseId.hashCode();
    h$ *= 1000003;
    h$ ^= clusterId.hashCode();
    h$ *= 1000003;
    h$ ^= violation ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= expired ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= trafficTampered ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= traffic.hashCode();
    return h$;
  }

  /**
   * A mutable collector meant for one thread at a time. Each setter returns the same builder so
   * calls can be chained in any order, and calling a setter again overwrites the earlier value.
   */
  static final class Builder extends LicenseReportV1.Builder {
    private int version;
    private @Nullable String nonce;
    private @Nullable String licenseId;
    private @Nullable String clusterId;
    private boolean violation;
    private boolean expired;
    private boolean trafficTampered;
    private @Nullable TrafficHistogram traffic;
    /**
     * Bit mask of the primitive properties that have been set: 1 is version, 2 violation, 4
     * expired and 8 trafficTampered. Primitives cannot be null, so this mask marks them unset,
     * while the reference properties use null for that.
     */
    private byte setFlags;
    @Override
    public LicenseReportV1.Builder version(int version) {
      this.version = version;
      setFlags |= 1;
      return this;
    }
    @Override
    public LicenseReportV1.Builder nonce(String nonce) {
      // Rejecting null here keeps null free to mean "not set" for this field, which autoBuild
      // relies on.
      if (nonce == null) {
        throw new NullPointerException("Null nonce");
      }
      this.nonce = nonce;
      return this;
    }
    @Override
    public LicenseReportV1.Builder licenseId(String licenseId) {
      if (licenseId == null) {
        throw new NullPointerException("Null licenseId");
      }
      this.licenseId = licenseId;
      return this;
    }
    @Override
    public LicenseReportV1.Builder clusterId(String clusterId) {
      if (clusterId == null) {
        throw new NullPointerException("Null clusterId");
      }
      this.clusterId = clusterId;
      return this;
    }
    @Override
    public LicenseReportV1.Builder violation(boolean violation) {
      this.violation = violation;
      setFlags |= 2;
      return this;
    }
    @Override
    public LicenseReportV1.Builder expired(boolean expired) {
      this.expired = expired;
      setFlags |= 4;
      return this;
    }
    @Override
    public LicenseReportV1.Builder trafficTampered(boolean trafficTampered) {
      this.trafficTampered = trafficTampered;
      setFlags |= 8;
      return this;
    }
    @Override
    public LicenseReportV1.Builder traffic(TrafficHistogram traffic) {
      if (traffic == null) {
        throw new NullPointerException("Null traffic");
      }
      this.traffic = traffic;
      return this;
    }
    @Override
    LicenseReportV1 autoBuild() {
      // 15 means all four bits are set. For example, if only version and violation were called,
      // setFlags is 3 and the check fails. If all reference properties were set, the message is
      // then "Missing required properties: expired trafficTampered".
      if (setFlags != 15
          || nonce == null
          || licenseId == null
          || clusterId == null
          || traffic == null) {
        // Every unset property is gathered before throwing, so one exception names all of them,
        // each preceded by a space.
        StringBuilder missing = new StringBuilder();
        if ((setFlags & 1) == 0) {
          missing.append(" version");
        }
        if (nonce == null) {
          missing.append(" nonce");
        }
        if (licenseId == null) {
          missing.append(" licenseId");
        }
        if (clusterId == null) {
          missing.append(" clusterId");
        }
        if ((setFlags & 2) == 0) {
          missing.append(" violation");
        }
        if ((setFlags & 4) == 0) {
          missing.append(" expired");
        }
        if ((setFlags & 8) == 0) {
          missing.append(" trafficTampered");
        }
        if (traffic == null) {
          missing.append(" traffic");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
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
