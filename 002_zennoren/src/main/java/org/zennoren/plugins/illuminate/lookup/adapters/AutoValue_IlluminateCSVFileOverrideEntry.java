/*
 * Holds the three strings of an override entry as an immutable value. The constructor rejects
 * nulls, the accessors carry the JSON property names, and equals, hashCode and toString all use
 * the three fields in the same order.
 */
package org.zennoren.plugins.illuminate.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_IlluminateCSVFileOverrideEntry extends IlluminateCSVFileOverrideEntry {

  private final String dataAdapterId;

  private final String key;

  private final String value;

  /**
   * Fields are checked in order, so when several are null the exception names the first one:
   * dataAdapterId before key before value.
   */
  AutoValue_IlluminateCSVFileOverrideEntry(
      String dataAdapterId,
      String key,
      String value) {
    if (dataAdapterId == null) {
      throw new NullPointerException("Null dataAdapterId");
    }
    this.dataAdapterId = dataAdapterId;
    if (key == null) {
      throw new NullPointerException("Null key");
    }
    this.key = key;
    if (value == null) {
      throw new NullPointerException("Null value");
    }
    this.value = value;
  }

  @JsonProperty("data_adapter_id")
  @Override
  public String dataAdapterId() {
    return dataAdapterId;
  }

  @JsonProperty("key")
  @Override
  public String key() {
    return key;
  }

  @JsonProperty("value")
  @Override
  public String value() {
    return value;
  }

  @Override
  public String toString() {
    return "IlluminateCSVFileOverrideEntry{"
        + "dataAdapterId=" + dataAdapterId + ", "
        + "key=" + key + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any IlluminateCSVFileOverrideEntry and compares through its accessors, so equality
    // depends on content, not on the concrete class.
    if (o instanceof IlluminateCSVFileOverrideEntry) {
      IlluminateCSVFileOverrideEntry that = (IlluminateCSVFileOverrideEntry) o;
      return this.dataAdapterId.equals(that.dataAdapterId())
          && this.key.equals(that.key())
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, and for each field multiplies by the constant and XORs in that field's hash.
    // Entries that are equal under equals therefore get equal hashes.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.dataAdapterId.hashCode();
    h$ *= 1000003;
    h$ ^= this.key.hashCode();
    h$ *= 1000003;
    h$ ^= this.value.hashCode();
    return h$;
  }

}
