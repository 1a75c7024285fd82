/*
 * Holds an immutable pair of an optional license and an optional error message, exposes both to
 * Jackson as license and error_message, and gives value equality over the two fields.
 */
package org.zennoren.plugins.license.rest.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.license.api.License;

final class AutoValue_VerificationResult extends VerificationResult {

  private final License license;

  private final String errorMessage;

  /**
   * Both arguments may be null and are stored as given.
   */
  AutoValue_VerificationResult(
      @Nullable License license,
      @Nullable String errorMessage) {
    this.license = license;
    this.errorMessage = errorMessage;
  }

  @JsonProperty(value = "license")
  @Nullable
  @Override
  public License license() {
    return license;
  }

  @JsonProperty(value = "error_message")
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
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares with any VerificationResult through its accessors, so another subclass with equal
    // fields counts as equal; a null field matches only null.
    if (o instanceof VerificationResult) {
      VerificationResult that = (VerificationResult) o;
      return ((this.license == null) ? (that.license() == null) : this.license.equals(that.license()))
           && ((this.errorMessage == null) ? (that.errorMessage() == null) : this.errorMessage.equals(that.errorMessage()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each field in by multiplying by 1000003 then XOR, null counting as 0, so equal objects
    // hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (license == null) ? 0 : this.license.hashCode();
    h$ *= 1000003;
    h$ ^= (errorMessage == null) ? 0 : this.errorMessage.hashCode();
    return h$;
  }

}
