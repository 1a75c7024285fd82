/*
 * Holds one reply to a PDF print request: a non-null sessionId and value string and an int status.
 * The constructor rejects null strings before storing anything. The accessors, toString, equals
 * and hashCode all read the same three final fields, so two instances with equal fields compare
 * equal and hash alike.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

final class AutoValue_ChromeDriverPdfResponse extends ChromeDriverPdfResponse {

  @NotNull
  private final String sessionId;

  private final int status;

  @NotNull
  private final String value;

  AutoValue_ChromeDriverPdfResponse(
      @NotNull String sessionId,
      int status,
      @NotNull String value) {
    // Null checks run in field order, so a reply missing both strings reports sessionId first.
    if (sessionId == null) {
      throw new NullPointerException("Null sessionId");
    }
    this.sessionId = sessionId;
    this.status = status;
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
  }

  @JsonProperty
  @NotNull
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
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "ChromeDriverPdfResponse{"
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
    if (o instanceof ChromeDriverPdfResponse) {
      ChromeDriverPdfResponse that = (ChromeDriverPdfResponse) o;
      // Any ChromeDriverPdfResponse can match, because the other side is read through its
      // accessors.
      return this.sessionId.equals(that.sessionId())
          && this.status == that.status()
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is folded in by multiplying the running value by 1000003 and then XORing; int
    // overflow wraps silently.
    h$ *= 1000003;
    h$ ^= sessionId.hashCode();
    h$ *= 1000003;
    h$ ^= status;
    h$ *= 1000003;
    h$ ^= value.hashCode();
    return h$;
  }

}
