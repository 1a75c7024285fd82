/*
 * Holds the result of a bulk change: how many items succeeded, how many failed, and the error
 * messages. The builder stores the counts in boxed fields so build can tell a count that was never
 * set from a count of zero, and it refuses a null error list. The response is equal to any
 * BulkConfigUpdateResponse with the same two counts and an equal error list.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import java.util.List;

final class AutoValue_BulkConfigUpdateResponse extends BulkConfigUpdateResponse {

  private final int successCount;

  private final int failureCount;

  private final List<String> errors;

  private AutoValue_BulkConfigUpdateResponse(
      int successCount,
      int failureCount,
      List<String> errors) {
    this.successCount = successCount;
    this.failureCount = failureCount;
    this.errors = errors;
  }

  @Override
  public int successCount() {
    return successCount;
  }

  @Override
  public int failureCount() {
    return failureCount;
  }

  @Override
  public List<String> errors() {
    return errors;
  }

  @Override
  public String toString() {
    return "BulkConfigUpdateResponse{"
        + "successCount=" + successCount + ", "
        + "failureCount=" + failureCount + ", "
        + "errors=" + errors
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BulkConfigUpdateResponse) {
      BulkConfigUpdateResponse that = (BulkConfigUpdateResponse) o;
      // The counts are primitives, so they are compared with == while the error list goes through
      // equals.
      return this.successCount == that.successCount()
          && this.failureCount == that.failureCount()
          && this.errors.equals(that.errors());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // An int count goes into the hash as it is, e.g. with the running value 1000003 and
    // successCount 2, the XOR gives 1000001.
    h$ ^= successCount;
    h$ *= 1000003;
    h$ ^= failureCount;
    h$ *= 1000003;
    h$ ^= errors.hashCode();
    return h$;
  }

  static final class Builder extends BulkConfigUpdateResponse.Builder {
    /**
     * Boxed so that null means unset; a response with successCount(0) builds, while one whose
     * setter was never called does not.
     */
    private Integer successCount;
    private Integer failureCount;
    private List<String> errors;
    Builder() {
    }
    @Override
    public BulkConfigUpdateResponse.Builder successCount(int successCount) {
      this.successCount = successCount;
      return this;
    }
    @Override
    public BulkConfigUpdateResponse.Builder failureCount(int failureCount) {
      this.failureCount = failureCount;
      return this;
    }
    @Override
    public BulkConfigUpdateResponse.Builder errors(List<String> errors) {
      if (errors == null) {
        throw new NullPointerException("Null errors");
      }
      this.errors = errors;
      return this;
    }
    @Override
    public BulkConfigUpdateResponse build() {
      String missing = "";
      // Each unset value adds its name, e.g. only errors set throws "Missing required properties:
      // successCount failureCount".
      if (this.successCount == null) {
        missing += " successCount";
      }
      if (this.failureCount == null) {
        missing += " failureCount";
      }
      if (this.errors == null) {
        missing += " errors";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkConfigUpdateResponse(
          this.successCount,
          this.failureCount,
          this.errors);
    }
  }
}
