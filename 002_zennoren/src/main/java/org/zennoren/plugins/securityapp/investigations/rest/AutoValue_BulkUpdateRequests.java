/*
 * Immutable holder for a list of BulkUpdateRequest values, serialized under requests. The nested
 * Builder requires the list: its setter rejects null, and build() throws IllegalStateException if
 * the setter was never called.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_BulkUpdateRequests extends BulkUpdateRequests {

  /**
   * Kept by reference, so later changes to the caller's list show through.
   */
  private final List<BulkUpdateRequest> requests;

  private AutoValue_BulkUpdateRequests(
      List<BulkUpdateRequest> requests) {
    this.requests = requests;
  }

  @JsonProperty("requests")
  @Override
  public List<BulkUpdateRequest> requests() {
    return requests;
  }

  @Override
  public String toString() {
    return "BulkUpdateRequests{"
        + "requests=" + requests
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Equality and the hash depend only on the list, so holders with equal lists in the same order
    // are equal.
    if (o instanceof BulkUpdateRequests) {
      BulkUpdateRequests that = (BulkUpdateRequests) o;
      return this.requests.equals(that.requests());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.requests.hashCode();
    return h$;
  }

  static final class Builder extends BulkUpdateRequests.Builder {
    private @Nullable List<BulkUpdateRequest> requests;
    Builder() {
    }
    @Override
    public BulkUpdateRequests.Builder requests(List<BulkUpdateRequest> requests) {
      // Failing here keeps a null list from ever reaching build().
      if (requests == null) {
        throw new NullPointerException("Null requests");
      }
      this.requests = requests;
      return this;
    }
    @Override
    public BulkUpdateRequests build() {
      if (this.requests == null) {
        String missing = " requests";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BulkUpdateRequests(
          this.requests);
    }
  }

}
