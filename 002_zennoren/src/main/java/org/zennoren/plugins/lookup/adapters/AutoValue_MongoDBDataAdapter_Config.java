/*
 * Immutable value holding a MongoDB data adapter's configuration: a required type string and an
 * optional CIDR-lookup flag, serialized under the JSON names type and cidr_lookup. The nested
 * Builder collects the values, rejects a missing type in build, and passes both to the private
 * constructor. equals and hashCode cover both fields, so two configs with the same values compare
 * equal.
 */
package org.zennoren.plugins.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

final class AutoValue_MongoDBDataAdapter_Config extends MongoDBDataAdapter.Config {
  private final String type;

  private final Optional<Boolean> cidrLookup;

  private AutoValue_MongoDBDataAdapter_Config(
      String type,
      Optional<Boolean> cidrLookup) {
    this.type = type;
    this.cidrLookup = cidrLookup;
  }

  @JsonProperty("type")
  @Override public String type() {
    return type;
  }

  @JsonProperty("cidr_lookup")
  @Override public Optional<Boolean> cidrLookup() {
    return cidrLookup;
  }

  @Override
  public String toString() {
    return "Config{"
        + "type=" + type + ", "
        + "cidrLookup=" + cidrLookup
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Config implementation, not only this class, and compares through its accessors.
    if (o instanceof MongoDBDataAdapter.Config) {
      MongoDBDataAdapter.Config that = (MongoDBDataAdapter.Config) o;
      return this.type.equals(that.type())
          && this.cidrLookup.equals(that.cidrLookup());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Each field is mixed in by multiplying by 1000003 and then XOR-ing its hash. For two fields
    // the result is ((1000003 ^ typeHash) * 1000003) ^ cidrHash, with int overflow wrapping
    // silently.
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= cidrLookup.hashCode();
    return h$;
  }

  static final class Builder extends MongoDBDataAdapter.Config.Builder {
    private @Nullable String type;
    /**
     * Starts empty, so build succeeds when the flag is never set.
     */
    private Optional<Boolean> cidrLookup = Optional.empty();
    Builder() {
    }
    @Override
    public MongoDBDataAdapter.Config.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public MongoDBDataAdapter.Config.Builder cidrLookup(Boolean cidrLookup) {
      // Optional.of throws NullPointerException on null, so a null flag is rejected here, just as
      // type rejects null.
      this.cidrLookup = Optional.of(cidrLookup);
      return this;
    }
    @Override
    public MongoDBDataAdapter.Config build() {
      if (this.type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MongoDBDataAdapter_Config(
          this.type,
          this.cidrLookup);
    }
  }

}
