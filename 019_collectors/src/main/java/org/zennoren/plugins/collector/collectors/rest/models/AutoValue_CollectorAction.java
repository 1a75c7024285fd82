/*
 * Pairs a required backend name with a required map of free-form properties, exposed under the
 * JSON keys backend and properties. Both equals and hashCode cover both fields.
 */
package org.zennoren.plugins.collector.collectors.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

final class AutoValue_CollectorAction extends CollectorAction {

  private final String backend;

  private final Map<String, Object> properties;

  AutoValue_CollectorAction(
      String backend,
      Map<String, Object> properties) {
    if (backend == null) {
      throw new NullPointerException("Null backend");
    }
    this.backend = backend;
    if (properties == null) {
      throw new NullPointerException("Null properties");
    }
    // The map is kept as passed, not copied. Its values are plain Objects, so equality depends on
    // each value's own equals, for example a nested map or a number parsed from JSON.
    this.properties = properties;
  }

  @JsonProperty(value="backend")
  @Override public String backend() {
    return backend;
  }

  @JsonProperty(value="properties")
  @Override public Map<String, Object> properties() {
    return properties;
  }

  @Override
  public String toString() {
    return "CollectorAction{"
        + "backend=" + backend + ", "
        + "properties=" + properties
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CollectorAction) {
      CollectorAction that = (CollectorAction) o;
      return this.backend.equals(that.backend())
           && this.properties.equals(that.properties());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The result is ((1 * 1000003) ^ backend.hashCode()) * 1000003 ^ properties.hashCode(), with
    // int wraparound.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= backend.hashCode();
    h$ *= 1000003;
    h$ ^= properties.hashCode();
    return h$;
  }

}
