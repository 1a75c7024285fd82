/*
 * Wraps a single string-to-string override map in a value object with equality, hashing and a
 * readable form that depend only on that map. The map is stored as passed, without copying.
 * Instances come only from the nested Builder, which rejects a null map when it is set and an
 * unset map when build is called. The accessor is exposed to Jackson as the "overrides" JSON
 * property.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

final class AutoValue_CSVFileDataAdapterOverrides extends CSVFileDataAdapterOverrides {

  /**
   * Never null once built, because both the setter and build reject null, so equals and hashCode
   * can dereference it directly.
   */
  private final Map<String, String> overrides;

  private AutoValue_CSVFileDataAdapterOverrides(
      Map<String, String> overrides) {
    this.overrides = overrides;
  }

  @JsonProperty
  @Override
  public Map<String, String> overrides() {
    return overrides;
  }

  @Override
  public String toString() {
    return "CSVFileDataAdapterOverrides{"
        + "overrides=" + overrides
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CSVFileDataAdapterOverrides, not only this class, and compares through the
    // accessor, so another implementation holding an equal map is equal.
    if (o instanceof CSVFileDataAdapterOverrides) {
      CSVFileDataAdapterOverrides that = (CSVFileDataAdapterOverrides) o;
      return this.overrides.equals(that.overrides());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Seeded with 1 and multiplied by 1000003 before mixing in the map hash; for an empty map,
    // whose hash is 0, the result is 1000003.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= overrides.hashCode();
    return h$;
  }

  static final class Builder extends CSVFileDataAdapterOverrides.Builder {
    private Map<String, String> overrides;
    Builder() {
    }
    @Override
    public CSVFileDataAdapterOverrides.Builder overrides(Map<String, String> overrides) {
      if (overrides == null) {
        throw new NullPointerException("Null overrides");
      }
      this.overrides = overrides;
      return this;
    }
    @Override
    public CSVFileDataAdapterOverrides build() {
      // Collects the names of unset properties so one exception lists them all; with overrides
      // never set the message reads "Missing required properties: overrides".
      String missing = "";
      if (overrides == null) {
        missing += " overrides";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_CSVFileDataAdapterOverrides(
          overrides);
    }
  }

}
