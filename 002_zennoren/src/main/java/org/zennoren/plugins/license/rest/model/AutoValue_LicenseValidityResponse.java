/*
 * Immutable value holder that LicenseValidityResponse.create instantiates to carry three flags.
 * The overridden accessors expose the flags to Jackson under the shared FIELD_ constants.
 * Equality, hashing and the text form are all derived from those same three flags, in the order
 * valid, expired, violated.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_LicenseValidityResponse extends LicenseValidityResponse {

  private final boolean valid;

  private final boolean expired;

  private final boolean violated;

  AutoValue_LicenseValidityResponse(
      boolean valid,
      boolean expired,
      boolean violated) {
    this.valid = valid;
    this.expired = expired;
    this.violated = violated;
  }

  @JsonProperty(LicenseValidityResponse.FIELD_VALID)
  @Override
  public boolean isValid() {
    return valid;
  }

  @JsonProperty(LicenseValidityResponse.FIELD_EXPIRED)
  @Override
  public boolean isExpired() {
    return expired;
  }

  @JsonProperty(LicenseValidityResponse.FIELD_VIOLATED)
  @Override
  public boolean isViolated() {
    return violated;
  }

  @Override
  public String toString() {
    return "LicenseValidityResponse{"
        + "valid=" + valid + ", "
        + "expired=" + expired + ", "
        + "violated=" + violated
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any LicenseValidityResponse and compares it through its accessors, so another
    // subclass with the same three flags counts as equal.
    if (o instanceof LicenseValidityResponse) {
      LicenseValidityResponse that = (LicenseValidityResponse) o;
      return this.valid == that.isValid()
          && this.expired == that.isExpired()
          && this.violated == that.isViolated();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each flag multiplies by 1000003 and XORs in 1231 for true or 1237 for
    // false, the constants Boolean.hashCode uses; flag order is part of the mix.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= valid ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= expired ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= violated ? 1231 : 1237;
    return h$;
  }

}
