/*
 * Holds one page of bundle entries with a total count, serialized as bundles and total. The
 * Builder requires a non-null list and an explicitly set total. It tracks the int with a one-bit
 * mask because a primitive has no null state. The factory in the abstract class presets total to
 * 0, so only the list must be supplied. equals and hashCode combine the list and the count.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_HubListResponse extends HubListResponse {

  private final List<HubBundleResponse> bundles;

  private final int total;

  /**
   * Stores the caller's list reference; nothing here makes it unmodifiable.
   */
  private AutoValue_HubListResponse(
      List<HubBundleResponse> bundles,
      int total) {
    this.bundles = bundles;
    this.total = total;
  }

  @JsonProperty("bundles")
  @Override
  public List<HubBundleResponse> bundles() {
    return bundles;
  }

  @JsonProperty("total")
  @Override
  public int total() {
    return total;
  }

  @Override
  public String toString() {
    return "HubListResponse{"
        + "bundles=" + bundles + ", "
        + "total=" + total
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HubListResponse) {
      HubListResponse that = (HubListResponse) o;
      return this.bundles.equals(that.bundles())
          && this.total == that.total();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bundles.hashCode();
    h$ *= 1000003;
    // The int is XORed in directly, since it serves as its own hash.
    h$ ^= total;
    return h$;
  }

  static final class Builder extends HubListResponse.Builder {
    private @Nullable List<HubBundleResponse> bundles;
    private int total;
    /**
     * Bit 1 means total() was called; without it build() could not tell an explicit 0 from the
     * default.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public HubListResponse.Builder bundles(List<HubBundleResponse> bundles) {
      if (bundles == null) {
        throw new NullPointerException("Null bundles");
      }
      this.bundles = bundles;
      return this;
    }
    @Override
    public HubListResponse.Builder total(int total) {
      this.total = total;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public HubListResponse build() {
      // Example: a fresh Builder with only bundles set has set$0 = 0, so 0 != 1 and the message
      // reads "Missing required properties: total". HubListResponse.builder() avoids this by
      // calling total(0).
      if (set$0 != 1
          || this.bundles == null) {
        StringBuilder missing = new StringBuilder();
        if (this.bundles == null) {
          missing.append(" bundles");
        }
        if ((set$0 & 1) == 0) {
          missing.append(" total");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_HubListResponse(
          this.bundles,
          this.total);
    }
  }

}
