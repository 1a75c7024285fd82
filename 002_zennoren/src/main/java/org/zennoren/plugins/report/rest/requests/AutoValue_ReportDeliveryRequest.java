/*
 * Immutable AutoValue implementation of ReportDeliveryRequest. It holds one non-null delivery, and
 * equality and hashing depend on that delivery alone.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportDeliveryRequest extends ReportDeliveryRequest {

  private final ReportDelivery delivery;

  AutoValue_ReportDeliveryRequest(
      ReportDelivery delivery) {
    // A request without a delivery fails here with NullPointerException.
    if (delivery == null) {
      throw new NullPointerException("Null delivery");
    }
    this.delivery = delivery;
  }

  @JsonProperty("delivery")
  @Override
  public ReportDelivery delivery() {
    return delivery;
  }

  @Override
  public String toString() {
    return "ReportDeliveryRequest{"
        + "delivery=" + delivery
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportDeliveryRequest) {
      ReportDeliveryRequest that = (ReportDeliveryRequest) o;
      // Equal to any ReportDeliveryRequest whose delivery is equal, whatever its class.
      return this.delivery.equals(that.delivery());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before the XOR. For example, a delivery hash of 0
    // gives 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= delivery.hashCode();
    return h$;
  }
}
