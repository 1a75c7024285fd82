/*
 * Holds an immutable LicenseReportStatus and its Builder. The two properties are primitives and
 * can never be null, so the Builder tracks which ones have been set in a bit mask: bit 1 stands
 * for consecutiveFailures and bit 2 for trafficIrregular. build() succeeds only when both bits are
 * set.
 */
package org.zennoren.plugins.license.mongo;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseReportStatus extends LicenseReportStatus {

  private final int consecutiveFailures;

  private final boolean trafficIrregular;

  /**
   * Private; instances come only from Builder.build().
   */
  private AutoValue_LicenseReportStatus(
      int consecutiveFailures,
      boolean trafficIrregular) {
    this.consecutiveFailures = consecutiveFailures;
    this.trafficIrregular = trafficIrregular;
  }

  /**
   * JSON names are snake_case, matching the names that LicenseReportStatus declares for
   * deserialization.
   */
  @JsonProperty("consecutive_failures")
  @Override
  public int consecutiveFailures() {
    return consecutiveFailures;
  }

  @JsonProperty("traffic_irregular")
  @Override
  public boolean trafficIrregular() {
    return trafficIrregular;
  }

  @Override
  public String toString() {
    return "LicenseReportStatus{"
        + "consecutiveFailures=" + consecutiveFailures + ", "
        + "trafficIrregular=" + trafficIrregular
        + "}";
  }

  /**
   * Any LicenseReportStatus with the same failure count and the same flag is equal, whatever its
   * concrete class.
   */
  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LicenseReportStatus) {
      LicenseReportStatus that = (LicenseReportStatus) o;
      return this.consecutiveFailures == that.consecutiveFailures()
          && this.trafficIrregular == that.trafficIrregular();
    }
    return false;
  }

  /**
   * The flag contributes 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= consecutiveFailures;
    h$ *= 1000003;
    h$ ^= trafficIrregular ? 1231 : 1237;
    return h$;
  }

  @Override
  public LicenseReportStatus.Builder toBuilder() {
    return new AutoValue_LicenseReportStatus.Builder(this);
  }

  static final class Builder extends LicenseReportStatus.Builder {
    private int consecutiveFailures;
    private boolean trafficIrregular;
    /**
     * Bit mask of the setters called so far. A value of 3 means both properties are set.
     */
    private byte set$0;
    Builder() {
    }
    Builder(LicenseReportStatus source) {
      this.consecutiveFailures = source.consecutiveFailures();
      this.trafficIrregular = source.trafficIrregular();
      // A copied status already has both values, so both bits are marked as set.
      set$0 = (byte) 3;
    }
    @Override
    public LicenseReportStatus.Builder consecutiveFailures(int consecutiveFailures) {
      this.consecutiveFailures = consecutiveFailures;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public LicenseReportStatus.Builder trafficIrregular(boolean trafficIrregular) {
      this.trafficIrregular = trafficIrregular;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    public LicenseReportStatus build() {
      // For example, a mask of 1, with only consecutiveFailures set, fails with "Missing required
      // properties: trafficIrregular".
      if (set$0 != 3) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" consecutiveFailures");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" trafficIrregular");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_LicenseReportStatus(
          this.consecutiveFailures,
          this.trafficIrregular);
    }
  }

}
