/*
 * Immutable value holding the outcome of a team-sync backend test: a success flag, a message, a
 * list of error strings and a result map. These are serialized to JSON as success, message, errors
 * and result. Instances come only from the nested Builder, whose build checks that all four
 * properties were supplied before calling the private constructor. Equality and hashing cover all
 * four fields.
 */
package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

final class AutoValue_TeamSyncBackendTestResult extends TeamSyncBackendTestResult {

  private final boolean isSuccess;

  private final String message;

  private final ImmutableList<String> errors;

  private final ImmutableMap<String, Object> result;

  private AutoValue_TeamSyncBackendTestResult(
      boolean isSuccess,
      String message,
      ImmutableList<String> errors,
      ImmutableMap<String, Object> result) {
    this.isSuccess = isSuccess;
    this.message = message;
    this.errors = errors;
    this.result = result;
  }

  /**
   * The JSON name is success, not isSuccess.
   */
  @JsonProperty("success")
  @Override
  public boolean isSuccess() {
    return isSuccess;
  }

  @JsonProperty("message")
  @Override
  public String message() {
    return message;
  }

  @JsonProperty("errors")
  @Override
  public ImmutableList<String> errors() {
    return errors;
  }

  @JsonProperty("result")
  @Override
  public ImmutableMap<String, Object> result() {
    return result;
  }

  @Override
  public String toString() {
    return "TeamSyncBackendTestResult{"
        + "isSuccess=" + isSuccess + ", "
        + "message=" + message + ", "
        + "errors=" + errors + ", "
        + "result=" + result
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through the other object's accessors, so any TeamSyncBackendTestResult with
    // the same four values counts as equal, not only instances of this class.
    if (o instanceof TeamSyncBackendTestResult) {
      TeamSyncBackendTestResult that = (TeamSyncBackendTestResult) o;
      return this.isSuccess == that.isSuccess()
          && this.message.equals(that.message())
          && this.errors.equals(that.errors())
          && this.result.equals(that.result());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in turn by multiplying by 1000003 and then XOR-ing the field's hash. For
    // a true flag the first round gives 1000003 ^ 1231 = 1001100, and 1231/1237 are the values
    // Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= isSuccess ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    h$ *= 1000003;
    h$ ^= result.hashCode();
    return h$;
  }

  static final class Builder extends TeamSyncBackendTestResult.Builder {
    private boolean isSuccess;
    private @Nullable String message;
    private @Nullable ImmutableList<String> errors;
    private @Nullable ImmutableMap<String, Object> result;
    /**
     * Bit 1 records that isSuccess was called, because a primitive boolean has no null to mark it
     * as unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public TeamSyncBackendTestResult.Builder isSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public TeamSyncBackendTestResult.Builder message(String message) {
      // A null message fails right away at set time rather than later at build.
      if (message == null) {
        throw new NullPointerException("Null message");
      }
      this.message = message;
      return this;
    }
    @Override
    public TeamSyncBackendTestResult.Builder errors(List<String> errors) {
      // ImmutableList.copyOf throws NullPointerException for a null list or any null element.
      this.errors = ImmutableList.copyOf(errors);
      return this;
    }
    @Override
    public TeamSyncBackendTestResult.Builder result(Map<String, Object> result) {
      // ImmutableMap.copyOf throws NullPointerException for a null map or any null key or value.
      this.result = ImmutableMap.copyOf(result);
      return this;
    }
    @Override
    public TeamSyncBackendTestResult build() {
      // Construction goes ahead only when all four were set. For example, a builder given only
      // message and errors throws IllegalStateException reading "Missing required properties:
      // isSuccess result".
      if (set$0 != 1
          || this.message == null
          || this.errors == null
          || this.result == null) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" isSuccess");
        }
        if (this.message == null) {
          missing.append(" message");
        }
        if (this.errors == null) {
          missing.append(" errors");
        }
        if (this.result == null) {
          missing.append(" result");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_TeamSyncBackendTestResult(
          this.isSuccess,
          this.message,
          this.errors,
          this.result);
    }
  }

}
