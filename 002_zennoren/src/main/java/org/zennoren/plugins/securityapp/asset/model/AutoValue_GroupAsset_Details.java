/*
 * Immutable GroupAsset.Details whose only property is the "type" string. It is built through the
 * nested Builder, and toBuilder copies an existing instance back into one for changes. The builder
 * requires a non-null type, so equals and hashCode never check it for null.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("Nullness")
final class AutoValue_GroupAsset_Details extends GroupAsset.Details {

  private final String type;

  /**
   * Private: reached only through Builder.build(), which has checked the type.
   */
  private AutoValue_GroupAsset_Details(
      String type) {
    this.type = type;
  }

  @JsonProperty(value = "type") @Override public String type() { return type; }

  @Override
  public String toString() {
    return "Details{"
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupAsset.Details) {
      GroupAsset.Details that = (GroupAsset.Details) o;
      return this.type.equals(that.type());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For a single field the hash is 1000003 XOR type.hashCode().
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    return h$;
  }

  @Override
  public GroupAsset.Details.Builder toBuilder() {
    // Returns a Builder preset with this object's type, so a copy can be changed without touching
    // this immutable instance.
    return new AutoValue_GroupAsset_Details.Builder(this);
  }

  static final class Builder extends GroupAsset.Details.Builder {
    private @org.jspecify.annotations.Nullable String type;
    Builder() {
    }
    Builder(GroupAsset.Details source) {
      this.type = source.type();
    }
    @Override
    public GroupAsset.Details.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public GroupAsset.Details build() {
      // A builder made with the no-argument constructor and never given a type fails here with
      // "Missing required properties: type".
      if (type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_GroupAsset_Details(
          this.type);
    }
  }

}
