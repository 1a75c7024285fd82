/*
 * Represents one immutable version-2 license report whose traffic is a TrafficHistogramV2,
 * together with a Builder that validates the eight properties before creating it. Reference
 * properties are rejected at their setters if null, and primitive properties are tracked in a bit
 * mask as they are set. autoBuild checks both kinds at once and either throws an exception listing
 * everything unset or calls the private constructor. Jackson reads the values through the
 * annotated accessors, and equality, hashing and toString use all eight properties.
 */
package org.zennoren.plugins.license.report;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * The fields are assigned once through the private constructor, which only the Builder calls, and
 * the Builder has already refused null for every reference property.
 */
final class AutoValue_LicenseReportV2 extends LicenseReportV2 {

  private final int version;

  private final String nonce;

  private final String licenseId;

  private final String clusterId;

  private final boolean violation;

  private final boolean expired;

  private final boolean trafficTampered;

  private final TrafficHistogramV2 traffic;

  private AutoValue_LicenseReportV2(
      int version,
      String nonce,
      String licenseId,
      String clusterId,
      boolean violation,
      boolean expired,
      boolean trafficTampered,
      TrafficHistogramV2 traffic) {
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
   * Only this property has its JSON name spelled out as traffic_tampered; the other names come
   * from the accessors.
   */
  @JsonProperty("traffic_tampered")
  @Override
  public boolean trafficTampered() {
    return trafficTampered;
  }

  @JsonProperty
  @Override
  public TrafficHistogramV2 traffic() {
    return traffic;
  }

  @Override
  public String toString() {
    return "LicenseReportV2{"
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
    // Any LicenseReportV2 implementation can be equal to this one, because the comparison goes
    // through the other object's accessors rather than its fields.
    if (o instanceof LicenseReportV2) {
      LicenseReportV2 that = (LicenseReportV2) o;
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
    // Each step multiplies by 1000003 and then XORs in the next property's hash, so the order of
    // properties affects the result. For booleans, 1231 stands for true and 1237 for false,
    // matching Boolean.hashCode. The arithmetic may wrap around, which is harmless for a hash.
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
   * Holds partial state between setter calls. Each setter returns this builder for chaining, and
   * calling it again replaces the earlier value.
   */
  static final class Builder extends LicenseReportV2.Builder {
    private int version;
    private @Nullable String nonce;
    private @Nullable String licenseId;
    private @Nullable String clusterId;
    private boolean violation;
    private boolean expired;
    private boolean trafficTampered;
    private @Nullable TrafficHistogramV2 traffic;
    /**
     * Records which primitive properties were set, because an int or boolean default such as 0 or
     * false cannot be told apart from a real value. Bit 1 is version, 2 violation, 4 expired and 8
     * trafficTampered.
     */
    private byte setFlags;
    @Override
    public LicenseReportV2.Builder version(int version) {
      this.version = version;
      setFlags |= 1;
      return this;
    }
    @Override
    public LicenseReportV2.Builder nonce(String nonce) {
      // Throwing here reserves null as the builder's marker for "not supplied", which autoBuild
      // tests.
      if (nonce == null) {
        throw new NullPointerException("Null nonce");
      }
      this.nonce = nonce;
      return this;
    }
    @Override
    public LicenseReportV2.Builder licenseId(String licenseId) {
      if (licenseId == null) {
        throw new NullPointerException("Null licenseId");
      }
      this.licenseId = licenseId;
      return this;
    }
    @Override
    public LicenseReportV2.Builder clusterId(String clusterId) {
      if (clusterId == null) {
        throw new NullPointerException("Null clusterId");
      }
      this.clusterId = clusterId;
      return this;
    }
    @Override
    public LicenseReportV2.Builder violation(boolean violation) {
      this.violation = violation;
      setFlags |= 2;
      return this;
    }
    @Override
    public LicenseReportV2.Builder expired(boolean expired) {
      this.expired = expired;
      setFlags |= 4;
      return this;
    }
    @Override
    public LicenseReportV2.Builder trafficTampered(boolean trafficTampered) {
      this.trafficTampered = trafficTampered;
      setFlags |= 8;
      return this;
    }
    @Override
    public LicenseReportV2.Builder traffic(TrafficHistogramV2 traffic) {
      if (traffic == null) {
        throw new NullPointerException("Null traffic");
      }
      this.traffic = traffic;
      return this;
    }
    @Override
    LicenseReportV2 autoBuild() {
      // For example, with only expired and trafficTampered called, setFlags is 12, not 15. If
      // nonce is also null, the error becomes "Missing required properties: version nonce
      // violation" plus any other unset references.
      if (setFlags != 15
          || nonce == null
          || licenseId == null
          || clusterId == null
          || traffic == null) {
        // Lists every gap in property order rather than stopping at the first, so the caller sees
        // the full set in one failure.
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
      return new AutoValue_LicenseReportV2(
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
