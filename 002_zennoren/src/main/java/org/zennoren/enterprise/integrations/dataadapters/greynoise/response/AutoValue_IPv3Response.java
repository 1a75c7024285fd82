/*
 * Holds a required ip string plus two optional nested values of the types
 * InternetScannerIntelligence and BusinessServiceIntelligence. The Builder rejects a null ip at
 * the setter, and build() rejects an ip that was never set, so a built instance always has an ip.
 * Jackson uses the accessor annotations for the keys ip, internet_scanner_intelligence and
 * business_service_intelligence. equals and hashCode cover the three fields in the same order.
 */
package org.zennoren.enterprise.integrations.dataadapters.greynoise.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_IPv3Response extends IPv3Response {

  private final String ip;

  private final @Nullable InternetScannerIntelligence internetScannerIntelligence;

  private final @Nullable BusinessServiceIntelligence businessServiceIntelligence;

  private AutoValue_IPv3Response(
      String ip,
      @Nullable InternetScannerIntelligence internetScannerIntelligence,
      @Nullable BusinessServiceIntelligence businessServiceIntelligence) {
    this.ip = ip;
    this.internetScannerIntelligence = internetScannerIntelligence;
    this.businessServiceIntelligence = businessServiceIntelligence;
  }

  @JsonProperty(value = "ip")
  @Override
  public String ip() {
    return ip;
  }

  @JsonProperty(value = "internet_scanner_intelligence")
  @Override
  public @Nullable InternetScannerIntelligence internetScannerIntelligence() {
    return internetScannerIntelligence;
  }

  @JsonProperty(value = "business_service_intelligence")
  @Override
  public @Nullable BusinessServiceIntelligence businessServiceIntelligence() {
    return businessServiceIntelligence;
  }

  @Override
  public String toString() {
    return "IPv3Response{"
        + "ip=" + ip + ", "
        + "internetScannerIntelligence=" + internetScannerIntelligence + ", "
        + "businessServiceIntelligence=" + businessServiceIntelligence
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof IPv3Response) {
      IPv3Response that = (IPv3Response) o;
      // ip is compared without a null check because the Builder never lets a null ip reach the
      // constructor. The nested values use their own equals, and null matches only null.
      return this.ip.equals(that.ip())
          && (this.internetScannerIntelligence == null ? that.internetScannerIntelligence() == null : this.internetScannerIntelligence.equals(that.internetScannerIntelligence()))
          && (this.businessServiceIntelligence == null ? that.businessServiceIntelligence() == null : this.businessServiceIntelligence.equals(that.businessServiceIntelligence()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR scheme as the other values here. ip is hashed
    // directly since it is never null, and a missing nested value adds 0.
    int h = 1;
    h *= 1000003;
    h ^= this.ip.hashCode();
    h *= 1000003;
    h ^= (internetScannerIntelligence == null) ? 0 : this.internetScannerIntelligence.hashCode();
    h *= 1000003;
    h ^= (businessServiceIntelligence == null) ? 0 : this.businessServiceIntelligence.hashCode();
    return h;
  }

  static final class Builder extends IPv3Response.Builder {
    /**
     * Declared nullable only so that build() can detect an ip that was never set; the setter
     * itself refuses null.
     */
    private @org.jspecify.annotations.Nullable String ip;
    private InternetScannerIntelligence internetScannerIntelligence;
    private BusinessServiceIntelligence businessServiceIntelligence;
    
    @Override
    public IPv3Response.Builder ip(String ip) {
      // Failing here with NullPointerException reports a null ip at the call that passed it, not
      // later at build().
      if (ip == null) {
        throw new NullPointerException("Null ip");
      }
      this.ip = ip;
      return this;
    }
    
    @Override
    public IPv3Response.Builder internetScannerIntelligence(InternetScannerIntelligence internetScannerIntelligence) {
      this.internetScannerIntelligence = internetScannerIntelligence;
      return this;
    }
    
    @Override
    public IPv3Response.Builder businessServiceIntelligence(BusinessServiceIntelligence businessServiceIntelligence) {
      this.businessServiceIntelligence = businessServiceIntelligence;
      return this;
    }
    
    @Override
    public IPv3Response build() {
      // This can only happen when ip(...) was never called, since the setter blocks null. The
      // exception text is then "Missing required properties: ip".
      if (ip == null) {
        StringBuilder missing = new StringBuilder();
        if (ip == null) {
          missing.append(" ip");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_IPv3Response(
          this.ip,
          this.internetScannerIntelligence,
          this.businessServiceIntelligence);
    }
  }

}
