/*
 * Immutable holder that VerificationResult.create instantiates, keeping an optional license token
 * and an optional error message. It serializes them as "license" and "error_message", and bases
 * equality and hashing on both, treating null as a value in its own right.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.token.LicenseToken;

final class AutoValue_VerificationResult extends VerificationResult {

  @Nullable
  private final LicenseToken license;

  @Nullable
  private final String errorMessage;

  AutoValue_VerificationResult(
      @Nullable LicenseToken license,
      @Nullable String errorMessage) {
    this.license = license;
    this.errorMessage = errorMessage;
  }

  @JsonProperty("license")
  @Nullable
  @Override
  public LicenseToken license() {
    return license;
  }

  @JsonProperty("error_message")
  @Nullable
  @Override
  public String errorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "VerificationResult{"
        + "license=" + license + ", "
        + "errorMessage=" + errorMessage
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof VerificationResult) {
      VerificationResult that = (VerificationResult) o;
      // Null-safe comparison: two nulls match, a null never matches a non-null, and otherwise the
      // stored value's equals decides; the other side may be any VerificationResult.
      return (this.license == null ? that.license() == null : this.license.equals(that.license()))
           && (this.errorMessage == null ? that.errorMessage() == null : this.errorMessage.equals(that.errorMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null component contributes 0 before the next multiply, so a result with both fields null
    // hashes to 1000003 * 1000003 with silent int overflow wrapping.
    h$ ^= (license == null) ? 0 : this.license.hashCode();
    h$ *= 1000003;
    h$ ^= (errorMessage == null) ? 0 : this.errorMessage.hashCode();
    return h$;
  }

}
