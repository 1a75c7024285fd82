/*
 * Immutable value implementation of BundleMetadata holding a bundle descriptor and lists of
 * spotlight packs, packs, indices and streams, with a Jackson property name on each accessor. The
 * nested Builder collects the fields one at a time and refuses null for required ones when they
 * are set. build() then checks that every required field was set before it calls the private
 * constructor. equals, hashCode and toString treat spotlightPacks as the only field that may be
 * null.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

final class AutoValue_BundleMetadata extends BundleMetadata {

  private final BundleMetadata.Bundle bundle;

  /**
   * The only optional field; the accessor, equals, hashCode and toString all tolerate null here.
   */
  @Nullable
  private final List<BundleMetadata.SpotlightPack> spotlightPacks;

  private final List<BundleMetadata.Pack> packs;

  private final List<BundleMetadata.Index> indices;

  private final List<BundleMetadata.Stream> streams;

  private AutoValue_BundleMetadata(
      BundleMetadata.Bundle bundle,
      @Nullable List<BundleMetadata.SpotlightPack> spotlightPacks,
      List<BundleMetadata.Pack> packs,
      List<BundleMetadata.Index> indices,
      List<BundleMetadata.Stream> streams) {
    this.bundle = bundle;
    this.spotlightPacks = spotlightPacks;
    this.packs = packs;
    this.indices = indices;
    this.streams = streams;
  }

  @JsonProperty(value = "bundle")
  @Override
  public BundleMetadata.Bundle bundle() {
    return bundle;
  }

  /**
   * The JSON name is the snake_case form of the accessor, spotlight_packs.
   */
  @JsonProperty(value = "spotlight_packs")
  @Nullable
  @Override
  public List<BundleMetadata.SpotlightPack> spotlightPacks() {
    return spotlightPacks;
  }

  @JsonProperty(value = "packs")
  @Override
  public List<BundleMetadata.Pack> packs() {
    return packs;
  }

  @JsonProperty(value = "indices")
  @Override
  public List<BundleMetadata.Index> indices() {
    return indices;
  }

  @JsonProperty(value = "streams")
  @Override
  public List<BundleMetadata.Stream> streams() {
    return streams;
  }

  @Override
  public String toString() {
    return "BundleMetadata{"
        + "bundle=" + bundle + ", "
        + "spotlightPacks=" + spotlightPacks + ", "
        + "packs=" + packs + ", "
        + "indices=" + indices + ", "
        + "streams=" + streams
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any BundleMetadata is compared through its accessors, not only this class, so another
    // implementation holding the same values counts as equal.
    if (o instanceof BundleMetadata) {
      BundleMetadata that = (BundleMetadata) o;
      // The lists are compared with List.equals, so element order matters.
      return bundle.equals(that.bundle())
          && (spotlightPacks == null ? that.spotlightPacks() == null : spotlightPacks.equals(that.spotlightPacks()))
          && packs.equals(that.packs())
          && indices.equals(that.indices())
          && streams.equals(that.streams());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing in its hash, with int
    // overflow wrapping silently. Starting from 1, the first step gives 1000003 XOR
    // bundle.hashCode(), and a null spotlightPacks contributes 0.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= bundle.hashCode();
    h$ *= 1000003;
    h$ ^= (spotlightPacks == null) ? 0 : spotlightPacks.hashCode();
    h$ *= 1000003;
    h$ ^= packs.hashCode();
    h$ *= 1000003;
    h$ ^= indices.hashCode();
    h$ *= 1000003;
    h$ ^= streams.hashCode();
    return h$;
  }

  /**
   * Setters may be called in any order and more than once; the last value set for a field wins.
   */
  static final class Builder extends BundleMetadata.Builder {
    private BundleMetadata.@org.jspecify.annotations.Nullable Bundle bundle;
    /**
     * Unlike the other fields it may stay null, and build() does not require it.
     */
    private List<BundleMetadata.SpotlightPack> spotlightPacks;
    private @org.jspecify.annotations.Nullable List<BundleMetadata.Pack> packs;
    private @org.jspecify.annotations.Nullable List<BundleMetadata.Index> indices;
    private @org.jspecify.annotations.Nullable List<BundleMetadata.Stream> streams;
    Builder() {
    }
    @Override
    public BundleMetadata.Builder bundle(BundleMetadata.Bundle bundle) {
      // Null is refused at once here, so a required field can only be null in build() if its
      // setter was never called.
      if (bundle == null) {
        throw new NullPointerException("Null bundle");
      }
      this.bundle = bundle;
      return this;
    }
    @Override
    public BundleMetadata.Builder spotlightPacks(List<BundleMetadata.SpotlightPack> spotlightPacks) {
      this.spotlightPacks = spotlightPacks;
      return this;
    }
    @Override
    public BundleMetadata.Builder packs(List<BundleMetadata.Pack> packs) {
      if (packs == null) {
        throw new NullPointerException("Null packs");
      }
      this.packs = packs;
      return this;
    }
    @Override
    public BundleMetadata.Builder indices(List<BundleMetadata.Index> indices) {
      if (indices == null) {
        throw new NullPointerException("Null indices");
      }
      this.indices = indices;
      return this;
    }
    @Override
    public BundleMetadata.Builder streams(List<BundleMetadata.Stream> streams) {
      if (streams == null) {
        throw new NullPointerException("Null streams");
      }
      this.streams = streams;
      return this;
    }
    @Override
    public BundleMetadata build() {
      // Missing required fields are collected so that one exception names them all; for example,
      // unset packs and streams give the message "Missing required properties: packs streams".
      if (bundle == null
          || packs == null
          || indices == null
          || streams == null) {
        StringBuilder missing = new StringBuilder();
        if (bundle == null) {
          missing.append(" bundle");
        }
        if (packs == null) {
          missing.append(" packs");
        }
        if (indices == null) {
          missing.append(" indices");
        }
        if (streams == null) {
          missing.append(" streams");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // No copy is made: the built value holds the same list objects that were given to the
      // setters.
      return new AutoValue_BundleMetadata(
          bundle,
          spotlightPacks,
          packs,
          indices,
          streams);
    }
  }

}
