/*
 * Immutable implementation of ChangePasswordRequest that holds the old and new password wrappers
 * and gives equals and hashCode based on their values. ChangePasswordRequest.builder() hands out
 * the nested Builder, and the private constructor is reached only through build. The Builder
 * rejects null in each setter and requires both properties before it builds.
 */
package org.zennoren.plugins.cloud.users.okta.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_ChangePasswordRequest extends ChangePasswordRequest {
  private final ChangePasswordRequest.Value oldPassword;
  private final ChangePasswordRequest.Value newPassword;

  private AutoValue_ChangePasswordRequest(
      ChangePasswordRequest.Value oldPassword, 
      ChangePasswordRequest.Value newPassword) {
    this.oldPassword = oldPassword;
    this.newPassword = newPassword;
  }

  /**
   * Jackson reads these annotated accessors to get the JSON property names.
   */
  @JsonProperty("oldPassword")
  @Override public ChangePasswordRequest.Value oldPassword() {
    return oldPassword;
  }

  @JsonProperty("newPassword")
  @Override public ChangePasswordRequest.Value newPassword() {
    return newPassword;
  }

  @Override
  public String toString() {
    return "ChangePasswordRequest{"
        + "oldPassword=" + oldPassword
        + ", newPassword=" + newPassword
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ChangePasswordRequest) {
      ChangePasswordRequest that = (ChangePasswordRequest) o;
      // Accepts any ChangePasswordRequest and compares through the other object's accessors, so
      // equality does not depend on the concrete class. A null argument fails the instanceof test
      // and returns false.
      return this.oldPassword.equals(that.oldPassword())
          && this.newPassword.equals(that.newPassword());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies and XORs each field's hash in declaration order, and int overflow wraps silently.
    // Because of the order, swapping the old and new values generally changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= oldPassword.hashCode();
    h$ *= 1000003;
    h$ ^= newPassword.hashCode();
    return h$;
  }

  static final class Builder extends ChangePasswordRequest.Builder {
    private ChangePasswordRequest.@Nullable Value oldPassword;
    private ChangePasswordRequest.@Nullable Value newPassword;
    @Override
    public ChangePasswordRequest.Builder oldPassword(ChangePasswordRequest.Value oldPassword) {
      // Null is rejected here, so a field can be null at build time only if its setter was never
      // called.
      if (oldPassword == null) {
        throw new NullPointerException("Null oldPassword");
      }
      this.oldPassword = oldPassword;
      return this;
    }
    @Override
    public ChangePasswordRequest.Builder newPassword(ChangePasswordRequest.Value newPassword) {
      if (newPassword == null) {
        throw new NullPointerException("Null newPassword");
      }
      this.newPassword = newPassword;
      return this;
    }
    @Override
    public ChangePasswordRequest build() {
      // Both properties are required, and each missing one is appended by name. A builder with
      // only newPassword set throws with the message "Missing required properties: oldPassword".
      if (this.oldPassword == null
          || this.newPassword == null) {
        StringBuilder missing = new StringBuilder();
        if (this.oldPassword == null) {
          missing.append(" oldPassword");
        }
        if (this.newPassword == null) {
          missing.append(" newPassword");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ChangePasswordRequest(
          this.oldPassword,
          this.newPassword);
    }
  }

}
