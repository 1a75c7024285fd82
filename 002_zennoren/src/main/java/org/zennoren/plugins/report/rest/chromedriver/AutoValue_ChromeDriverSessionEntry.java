/*
 * Pairs a session id with its capabilities map, and the constructor requires both to be non-null.
 * equals and hashCode combine both fields. The map is stored and returned by reference, so
 * changing it after construction changes the entry's equality and hash.
 */
package org.zennoren.plugins.report.rest.chromedriver;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

final class AutoValue_ChromeDriverSessionEntry extends ChromeDriverSessionEntry {

  private final String id;

  private final HashMap<String, Object> capabilities;

  AutoValue_ChromeDriverSessionEntry(
      String id,
      HashMap<String, Object> capabilities) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (capabilities == null) {
      throw new NullPointerException("Null capabilities");
    }
    this.capabilities = capabilities;
  }

  @JsonProperty
  @Override
  public String id() {
    return id;
  }

  @JsonProperty
  @Override
  public HashMap<String, Object> capabilities() {
    return capabilities;
  }

  @Override
  public String toString() {
    return "ChromeDriverSessionEntry{"
        + "id=" + id + ", "
        + "capabilities=" + capabilities
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ChromeDriverSessionEntry) {
      ChromeDriverSessionEntry that = (ChromeDriverSessionEntry) o;
      // HashMap.equals compares entries, so two entries with the same id and equal capability maps
      // match even when the maps are different objects.
      return this.id.equals(that.id())
          && this.capabilities.equals(that.capabilities());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= id.hashCode();
    h$ *= 1000003;
    h$ ^= capabilities.hashCode();
    return h$;
  }

}
