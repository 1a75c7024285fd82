/*
 * Concrete ApiError built by the builder from ApiError.builder(), holding two nullable fields with
 * value-based equals, hashCode and toString. Its builder has no required properties, so build()
 * always succeeds. ApiError.builder().build() gives both fields null, and getRootCauseReason()
 * then returns null.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_ApiError extends ApiError {

  @Nullable
  private final ApiError.Error error;

  @Nullable
  private final Integer status;

  private AutoValue_ApiError(
      @Nullable ApiError.Error error,
      @Nullable Integer status) {
    this.error = error;
    this.status = status;
  }

  @JsonProperty("error")
  @Nullable
  @Override
  public ApiError.Error error() {
    return error;
  }

  @JsonProperty("status")
  @Nullable
  @Override
  public Integer status() {
    return status;
  }

  @Override
  public String toString() {
    return "ApiError{"
        + "error=" + error + ", "
        + "status=" + status
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ApiError) {
      ApiError that = (ApiError) o;
      // Null-safe on both fields, so two empty errors are equal.
      return (this.error == null ? that.error() == null : this.error.equals(that.error()))
          && (this.status == null ? that.status() == null : this.status.equals(that.status()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // A null field contributes 0, so an empty ApiError hashes to 1000003 * 1000003 with int
    // wraparound.
    h$ ^= (error == null) ? 0 : error.hashCode();
    h$ *= 1000003;
    h$ ^= (status == null) ? 0 : status.hashCode();
    return h$;
  }

  static final class Builder extends ApiError.Builder {
    private ApiError.Error error;
    private Integer status;
    @Override
    public ApiError.Builder error(ApiError.Error error) {
      // Setters accept null and store it without checks, and a later call replaces the earlier
      // value.
      this.error = error;
      return this;
    }
    @Override
    public ApiError.Builder status(Integer status) {
      this.status = status;
      return this;
    }
    @Override
    public ApiError build() {
      return new AutoValue_ApiError(
          this.error,
          this.status);
    }
  }

}
