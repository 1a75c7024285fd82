/*
 * Immutable pair of lists, events and logs, serialized under the JSON keys "events" and "logs".
 * The constructor throws NullPointerException if either is null, so equals, hashCode and toString
 * use both lists without null checks.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_SimilarEvidenceResponse extends SimilarEvidenceResponse {

  private final List<SimilarEvidenceResponse.SimilarEvent> events;

  private final List<SimilarEvidenceResponse.SimilarMessage> logs;

  AutoValue_SimilarEvidenceResponse(
      List<SimilarEvidenceResponse.SimilarEvent> events,
      List<SimilarEvidenceResponse.SimilarMessage> logs) {
    if (events == null) {
      throw new NullPointerException("Null events");
    }
    // The list reference is kept as given, not copied, so later changes the caller makes to it
    // show through this object.
    this.events = events;
    if (logs == null) {
      throw new NullPointerException("Null logs");
    }
    this.logs = logs;
  }

  @JsonProperty("events")
  @Override
  public List<SimilarEvidenceResponse.SimilarEvent> events() {
    return events;
  }

  @JsonProperty("logs")
  @Override
  public List<SimilarEvidenceResponse.SimilarMessage> logs() {
    return logs;
  }

  @Override
  public String toString() {
    return "SimilarEvidenceResponse{"
        + "events=" + events + ", "
        + "logs=" + logs
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SimilarEvidenceResponse) {
      SimilarEvidenceResponse that = (SimilarEvidenceResponse) o;
      return this.events.equals(that.events())
           && this.logs.equals(that.logs());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // For an empty events list List.hashCode gives 1, so h$ becomes 1000003 ^ 1 = 1000002 here.
    h$ ^= events.hashCode();
    h$ *= 1000003;
    h$ ^= logs.hashCode();
    return h$;
  }

}
