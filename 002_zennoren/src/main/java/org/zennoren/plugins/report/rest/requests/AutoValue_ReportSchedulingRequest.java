/*
 * Immutable AutoValue implementation of ReportSchedulingRequest. It holds one non-null scheduling,
 * and equality and hashing depend on that value alone.
 */
package org.zennoren.plugins.report.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ReportSchedulingRequest extends ReportSchedulingRequest {

  private final ReportScheduling scheduling;

  AutoValue_ReportSchedulingRequest(
      ReportScheduling scheduling) {
    // A request body without scheduling fails here with NullPointerException.
    if (scheduling == null) {
      throw new NullPointerException("Null scheduling");
    }
    this.scheduling = scheduling;
  }

  @JsonProperty("scheduling")
  @Override
  public ReportScheduling scheduling() {
    return scheduling;
  }

  @Override
  public String toString() {
    return "ReportSchedulingRequest{"
        + "scheduling=" + scheduling
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ReportSchedulingRequest) {
      ReportSchedulingRequest that = (ReportSchedulingRequest) o;
      // Equal to any ReportSchedulingRequest whose scheduling is equal, whatever its class.
      return this.scheduling.equals(that.scheduling());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The seed 1 is multiplied by 1000003 and then XORed with the scheduling's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= scheduling.hashCode();
    return h$;
  }
}
