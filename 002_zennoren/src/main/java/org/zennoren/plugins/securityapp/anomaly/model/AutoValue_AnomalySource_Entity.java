/*
 * Holds a named entity of an anomaly source as an immutable name and value pair, written to JSON
 * under the keys name and value. The builder rejects nulls in both setters, and build lists
 * whichever of the two is still unset, so an instance always has both.
 */
package org.zennoren.plugins.securityapp.anomaly.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_AnomalySource_Entity extends AnomalySource.Entity {

  private final String name;

  private final Object value;

  private AutoValue_AnomalySource_Entity(
      String name,
      Object value) {
    this.name = name;
    this.value = value;
  }

  @JsonProperty(value = "name")
  @Override
  public String name() {
    return name;
  }

  @JsonProperty(value = "value")
  @Override
  public Object value() {
    return value;
  }

  @Override
  public String toString() {
    return "Entity{"
        + "name=" + name + ", "
        + "value=" + value
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // value is compared with its own equals, so the runtime types must match too: an Integer 1 and
    // a Long 1 are different values, and two entities that differ only that way are not equal.
    if (o instanceof AnomalySource.Entity) {
      AnomalySource.Entity that = (AnomalySource.Entity) o;
      return this.name.equals(that.name())
          && this.value.equals(that.value());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both hashes by multiplying and then XOR-ing, which keeps it in step with the fields
    // that equals checks.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= value.hashCode();
    return h$;
  }

  static final class Builder extends AnomalySource.Entity.Builder {
    private @Nullable String name;
    private @Nullable Object value;
    Builder() {
    }
    @Override
    public AnomalySource.Entity.Builder name(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AnomalySource.Entity.Builder value(Object value) {
      if (value == null) {
        throw new NullPointerException("Null value");
      }
      this.value = value;
      return this;
    }
    @Override
    public AnomalySource.Entity build() {
      if (this.name == null
          || this.value == null) {
        // For a builder whose setters were never called, the message reads "Missing required
        // properties: name value".
        StringBuilder missing = new StringBuilder();
        if (this.name == null) {
          missing.append(" name");
        }
        if (this.value == null) {
          missing.append(" value");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AnomalySource_Entity(
          this.name,
          this.value);
    }
  }

}
