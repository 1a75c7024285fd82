/*
 * Holds a reply that lists sessions: an optional sessionId, an int status and a required list of
 * session entries. Unlike the PDF reply, sessionId may be null, so equals and hashCode handle it
 * with explicit null branches while value stays mandatory.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

final class AutoValue_ChromeDriverSessionsResponse extends ChromeDriverSessionsResponse {

  private final String sessionId;

  private final int status;

  @NotNull
  private final List<ChromeDriverSessionEntry> value;

  AutoValue_ChromeDriverSessionsResponse(
      @Nullable String sessionId,
      int status,
      @NotNull List<ChromeDriverSessionEntry> value) {
    // sessionId is stored without a check because it is @Nullable; only value is rejected when
    // null.
    this.sessionId = sessionId;
    this.status = status;
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
  }

  @JsonProperty
  @Nullable
  @Override
  public String sessionId() {
    return sessionId;
  }

  @JsonProperty
  @Override
  public int status() {
    return status;
  }

  @JsonProperty
  @NotNull
  @Override
  public List<ChromeDriverSessionEntry> value() {
    return value;
  }

  @Override
  public String toString() {
    return "ChromeDriverSessionsResponse{"
        + "sessionId=" + sessionId + ", "
        + "status=" + status + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ChromeDriverSessionsResponse) {
      ChromeDriverSessionsResponse that = (ChromeDriverSessionsResponse) o;
      // Two null sessionIds count as equal; a null on one side only makes the objects differ.
      return ((this.sessionId == null) ? (that.sessionId() == null) : this.sessionId.equals(that.sessionId()))
          && this.status == that.status()
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null sessionId contributes 0, so it hashes the same as a sessionId whose hashCode is 0.
    h$ ^= (sessionId == null) ? 0 : sessionId.hashCode();
    h$ *= 1000003;
    h$ ^= status;
    h$ *= 1000003;
    h$ ^= value.hashCode();
    return h$;
  }

}
