/*
 * Concrete RegionsResponse that holds a region list and a total count. It null-checks only the
 * list, and equality and hashing cover both fields.
 */
package org.zennoren.plugins.archive.rest.s3;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_RegionsResponse extends RegionsResponse {

  private final List<AWSRegion> regions;

  private final long total;

  AutoValue_RegionsResponse(
      List<AWSRegion> regions,
      long total) {
    if (regions == null) {
      throw new NullPointerException("Null regions");
    }
    // The list reference is stored as given, with no copy, so later changes made through that list
    // show up in regions(), equals and hashCode.
    this.regions = regions;
    this.total = total;
  }

  @JsonProperty("regions")
  @Override
  public List<AWSRegion> regions() {
    return regions;
  }

  @JsonProperty("total")
  @Override
  public long total() {
    return total;
  }

  @Override
  public String toString() {
    return "RegionsResponse{"
        + "regions=" + regions + ", "
        + "total=" + total
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof RegionsResponse) {
      RegionsResponse that = (RegionsResponse) o;
      return this.regions.equals(that.regions())
          && this.total == that.total();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= regions.hashCode();
    h$ *= 1000003;
    // Folds the 64-bit total into an int by XORing its high and low halves. For example, a total
    // of 5 has a zero high half and contributes 5.
    h$ ^= (int) ((total >>> 32) ^ total);
    return h$;
  }

}
