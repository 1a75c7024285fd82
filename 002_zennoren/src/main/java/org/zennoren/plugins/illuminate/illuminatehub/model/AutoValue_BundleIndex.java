/*
 * Immutable holder for the list of bundle entries, which Jackson reads and writes under the key
 * bundles; its builder rejects a null list and will not build until the list is set. Equality and
 * hashing use only the list, and equals accepts any BundleIndex, so instances compare by value
 * with other implementations of the abstract type.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_BundleIndex extends BundleIndex {

  private final List<BundleIndexEntry> bundles;

  private AutoValue_BundleIndex(
      List<BundleIndexEntry> bundles) {
    this.bundles = bundles;
  }

  @JsonProperty("bundles")
  @Override
  public List<BundleIndexEntry> bundles() {
    return bundles;
  }

  @Override
  public String toString() {
    return "BundleIndex{"
        + "bundles=" + bundles
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof BundleIndex) {
      BundleIndex that = (BundleIndex) o;
      return this.bundles.equals(that.bundles());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and multiplies by 1000003 before XORing in the list's hash, so the result is
    // 1000003 ^ bundles.hashCode(), which agrees with equals because both use only the list.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bundles.hashCode();
    return h$;
  }

  static final class Builder extends BundleIndex.Builder {
    private @Nullable List<BundleIndexEntry> bundles;
    Builder() {
    }
    @Override
    public BundleIndex.Builder bundles(List<BundleIndexEntry> bundles) {
      if (bundles == null) {
        throw new NullPointerException("Null bundles");
      }
      this.bundles = bundles;
      return this;
    }
    @Override
    public BundleIndex build() {
      if (bundles == null) {
        String missing = " bundles";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_BundleIndex(
          bundles);
    }
  }

}
