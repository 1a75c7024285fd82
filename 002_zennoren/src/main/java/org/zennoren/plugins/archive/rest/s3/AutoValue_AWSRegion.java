/*
 * Concrete AWSRegion that holds the two strings, rejects null in the constructor, and provides
 * value-based equality, hashing and a readable toString.
 */
package org.zennoren.plugins.archive.rest.s3;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_AWSRegion extends AWSRegion {

  private final String regionId;

  private final String displayValue;

  AutoValue_AWSRegion(
      String regionId,
      String displayValue) {
    // Both fields are checked at construction, so equals and hashCode can dereference them without
    // null guards.
    if (regionId == null) {
      throw new NullPointerException("Null regionId");
    }
    this.regionId = regionId;
    if (displayValue == null) {
      throw new NullPointerException("Null displayValue");
    }
    this.displayValue = displayValue;
  }

  @JsonProperty("value")
  @Override
  public String regionId() {
    return regionId;
  }

  @JsonProperty("label")
  @Override
  public String displayValue() {
    return displayValue;
  }

  @Override
  public String toString() {
    return "AWSRegion{"
        + "regionId=" + regionId + ", "
        + "displayValue=" + displayValue
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AWSRegion) {
      AWSRegion that = (AWSRegion) o;
      // Compares through the other object's accessors, so any AWSRegion with the same region id
      // and display value counts as equal.
      return this.regionId.equals(that.regionId())
          && this.displayValue.equals(that.displayValue());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is multiplied by 1000003 before each XOR, so field order matters: swapping the id
    // and the label gives a different hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= regionId.hashCode();
    h$ *= 1000003;
    h$ ^= displayValue.hashCode();
    return h$;
  }

}
