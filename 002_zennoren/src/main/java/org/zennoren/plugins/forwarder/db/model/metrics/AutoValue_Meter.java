/*
 * The immutable Meter that Meter.create returns: it rejects a null name or rate, and compares,
 * hashes and prints by both fields.
 */
package org.zennoren.plugins.forwarder.db.model.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

final class AutoValue_Meter extends Meter {
  private final String name;

  private final Rate rate;

  AutoValue_Meter(
      String name,
      Rate rate) {
    // Checked on construction, so every instance has both fields and equals and hashCode can call
    // them without null checks.
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (rate == null) {
      throw new NullPointerException("Null rate");
    }
    this.rate = rate;
  }

  @JsonProperty("name")
  @Override public String name() {
    return name;
  }

  @JsonProperty("rate")
  @Override public Rate rate() {
    return rate;
  }

  @Override
  public String toString() {
    return "Meter{"
        + "name=" + name + ", "
        + "rate=" + rate
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Meter, not only this class, and compares it through its accessors.
    if (o instanceof Meter) {
      Meter that = (Meter) o;
      return this.name.equals(that.name())
          && this.rate.equals(that.rate());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.name.hashCode();
    h$ *= 1000003;
    h$ ^= this.rate.hashCode();
    return h$;
  }

}
