/*
 * Immutable MachineAsset.Details: a required type plus optional hostname, IP address and MAC
 * address lists, an owner and a description, each written to JSON under a snake_case name. The
 * nested Builder requires only the type; every other property may stay null. equals, hashCode and
 * toString therefore treat those fields as nullable. toBuilder hands an instance's values to a new
 * Builder so a changed copy can be built.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("Nullness")
final class AutoValue_MachineAsset_Details extends MachineAsset.Details {

  private final String type;

  /**
   * This and the four fields below may be null, meaning the property was never set or was set to
   * null.
   */
  @Nullable
  private final List<String> hostnames;

  @Nullable
  private final List<String> ipAddresses;

  @Nullable
  private final List<String> macAddresses;

  @Nullable
  private final String owner;

  @Nullable
  private final String description;

  /**
   * Private: only Builder.build() calls it, having checked that type is present.
   */
  private AutoValue_MachineAsset_Details(
      String type,
      @Nullable List<String> hostnames,
      @Nullable List<String> ipAddresses,
      @Nullable List<String> macAddresses,
      @Nullable String owner,
      @Nullable String description) {
    this.type = type;
    this.hostnames = hostnames;
    this.ipAddresses = ipAddresses;
    this.macAddresses = macAddresses;
    this.owner = owner;
    this.description = description;
  }

  @JsonProperty(value = "type") @Override public String type() { return type; }

  @JsonProperty(value = "hostnames") @Override public @Nullable List<String> hostnames() { return hostnames; }

  @JsonProperty(value = "ip_addresses") @Override public @Nullable List<String> ipAddresses() { return ipAddresses; }

  @JsonProperty(value = "mac_addresses") @Override public @Nullable List<String> macAddresses() { return macAddresses; }

  @JsonProperty(value = "owner") @Override public @Nullable String owner() { return owner; }

  @JsonProperty(value = "description") @Override public @Nullable String description() { return description; }

  @Override
  public String toString() {
    return "Details{"
        + "type=" + type + ", "
        + "hostnames=" + hostnames + ", "
        + "ipAddresses=" + ipAddresses + ", "
        + "macAddresses=" + macAddresses + ", "
        + "owner=" + owner + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MachineAsset.Details) {
      MachineAsset.Details that = (MachineAsset.Details) o;
      // type is compared directly because it is never null. Each optional field is equal when both
      // sides are null or both hold equal values, so a null list never equals an empty list. The
      // other object is read through its accessors, so any MachineAsset.Details implementation can
      // match.
      return this.type.equals(that.type())
           && (this.hostnames == null ? that.hostnames() == null : this.hostnames.equals(that.hostnames()))
           && (this.ipAddresses == null ? that.ipAddresses() == null : this.ipAddresses.equals(that.ipAddresses()))
           && (this.macAddresses == null ? that.macAddresses() == null : this.macAddresses.equals(that.macAddresses()))
           && (this.owner == null ? that.owner() == null : this.owner.equals(that.owner()))
           && (this.description == null ? that.description() == null : this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each of the six fields adds a multiply-by-1000003 and an XOR; a null field XORs 0. For
    // example, with every optional field null, only type.hashCode() and the multiplications shape
    // the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (hostnames == null) ? 0 : hostnames.hashCode();
    h$ *= 1000003;
    h$ ^= (ipAddresses == null) ? 0 : ipAddresses.hashCode();
    h$ *= 1000003;
    h$ ^= (macAddresses == null) ? 0 : macAddresses.hashCode();
    h$ *= 1000003;
    h$ ^= (owner == null) ? 0 : owner.hashCode();
    h$ *= 1000003;
    h$ ^= (description == null) ? 0 : description.hashCode();
    return h$;
  }

  @Override
  public MachineAsset.Details.Builder toBuilder() {
    // The new Builder starts from this object's values; building it without changes gives an
    // object equal to this one.
    return new AutoValue_MachineAsset_Details.Builder(this);
  }

  static final class Builder extends MachineAsset.Details.Builder {
    private @org.jspecify.annotations.Nullable String type;
    /**
     * These optional fields may be left null; only type is checked in build().
     */
    private List<String> hostnames;
    private List<String> ipAddresses;
    private List<String> macAddresses;
    private String owner;
    private String description;
    Builder() {
    }
    /**
     * Takes the source's values as they are, including nulls. The lists are not copied here, so a
     * built object holds the same list references as the source.
     */
    Builder(MachineAsset.Details source) {
      this.type = source.type();
      this.hostnames = source.hostnames();
      this.ipAddresses = source.ipAddresses();
      this.macAddresses = source.macAddresses();
      this.owner = source.owner();
      this.description = source.description();
    }
    @Override
    public MachineAsset.Details.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    /**
     * Unlike type(), this and the other optional setters accept null, which clears the property.
     */
    @Override
    public MachineAsset.Details.Builder hostnames(List<String> hostnames) {
      this.hostnames = hostnames;
      return this;
    }
    @Override
    public MachineAsset.Details.Builder ipAddresses(List<String> ipAddresses) {
      this.ipAddresses = ipAddresses;
      return this;
    }
    @Override
    public MachineAsset.Details.Builder macAddresses(List<String> macAddresses) {
      this.macAddresses = macAddresses;
      return this;
    }
    @Override
    public MachineAsset.Details.Builder owner(String owner) {
      this.owner = owner;
      return this;
    }
    @Override
    public MachineAsset.Details.Builder description(String description) {
      this.description = description;
      return this;
    }
    @Override
    public MachineAsset.Details build() {
      // Only type is required. A builder with lists set but no type fails with "Missing required
      // properties: type".
      if (type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_MachineAsset_Details(
          this.type,
          this.hostnames,
          this.ipAddresses,
          this.macAddresses,
          this.owner,
          this.description);
    }
  }

}
