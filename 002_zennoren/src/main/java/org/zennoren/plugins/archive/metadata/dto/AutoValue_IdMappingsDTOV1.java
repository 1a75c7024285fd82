/*
 * Holds the three id-to-name maps of IdMappingsDTOV1 as final fields and supplies value equality,
 * hashing and the text form, plus the builder that Jackson uses to read the maps back. The builder
 * collects each map in its own ImmutableMap.Builder, created on first use, and build() turns them
 * into immutable maps, using an empty map for any that was never touched. The annotated accessors
 * drive serialization and the builder drives deserialization, so both sides use the same property
 * names.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

final class AutoValue_IdMappingsDTOV1 extends IdMappingsDTOV1 {

  private final ImmutableMap<String, String> streamIds;

  private final ImmutableMap<String, String> inputIds;

  private final ImmutableMap<String, String> nodeIds;

  /**
   * Private, so only build() creates instances. The null checks keep every map non-null, which
   * equals and hashCode rely on when they call methods on the fields without checking.
   */
  private AutoValue_IdMappingsDTOV1(
      ImmutableMap<String, String> streamIds,
      ImmutableMap<String, String> inputIds,
      ImmutableMap<String, String> nodeIds) {
    if (streamIds == null) {
      throw new NullPointerException("Null streamIds");
    }
    this.streamIds = streamIds;
    if (inputIds == null) {
      throw new NullPointerException("Null inputIds");
    }
    this.inputIds = inputIds;
    if (nodeIds == null) {
      throw new NullPointerException("Null nodeIds");
    }
    this.nodeIds = nodeIds;
  }

  @JsonProperty("streams")
  @Override
  public ImmutableMap<String, String> streamIds() {
    return streamIds;
  }

  @JsonProperty("inputs")
  @Override
  public ImmutableMap<String, String> inputIds() {
    return inputIds;
  }

  @JsonProperty("nodes")
  @Override
  public ImmutableMap<String, String> nodeIds() {
    return nodeIds;
  }

  @Override
  public String toString() {
    return "IdMappingsDTOV1{"
        + "streamIds=" + streamIds + ", "
        + "inputIds=" + inputIds + ", "
        + "nodeIds=" + nodeIds
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any IdMappingsDTOV1, not just this class, and compares the maps by content through
    // their accessors.
    if (o instanceof IdMappingsDTOV1) {
      IdMappingsDTOV1 that = (IdMappingsDTOV1) o;
      return this.streamIds.equals(that.streamIds())
          && this.inputIds.equals(that.inputIds())
          && this.nodeIds.equals(that.nodeIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies a running value by 1000003 before XOR-ing in each map's hash. Int overflow simply
    // wraps, and equal maps always give equal results, which is all the hash contract needs.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= streamIds.hashCode();
    h$ *= 1000003;
    h$ ^= inputIds.hashCode();
    h$ *= 1000003;
    h$ ^= nodeIds.hashCode();
    return h$;
  }

  static final class Builder extends IdMappingsDTOV1.Builder {
    /**
     * Each stays null until the matching add method first asks for it through the accessor below;
     * build() reads null as an empty map.
     */
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<String, String> streamIdsBuilder$;
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<String, String> inputIdsBuilder$;
    private ImmutableMap.@org.jspecify.annotations.Nullable Builder<String, String> nodeIdsBuilder$;

    Builder() {
    }

    @Override
    ImmutableMap.Builder<String, String> streamIdsBuilder() {
      if (streamIdsBuilder$ == null) {
        streamIdsBuilder$ = ImmutableMap.builder();
      }
      return streamIdsBuilder$;
    }

    @Override
    ImmutableMap.Builder<String, String> inputIdsBuilder() {
      if (inputIdsBuilder$ == null) {
        inputIdsBuilder$ = ImmutableMap.builder();
      }
      return inputIdsBuilder$;
    }

    @Override
    ImmutableMap.Builder<String, String> nodeIdsBuilder() {
      if (nodeIdsBuilder$ == null) {
        nodeIdsBuilder$ = ImmutableMap.builder();
      }
      return nodeIdsBuilder$;
    }

    @Override
    public IdMappingsDTOV1 build() {
      // buildOrThrow rejects a key that was put twice. For example, addStreamIds with {"a": "x"}
      // followed by addStreamIds with {"a": "y"} makes build() throw IllegalArgumentException
      // instead of keeping either name.
      ImmutableMap<String, String> streamIds = streamIdsBuilder$ == null ? ImmutableMap.of() : streamIdsBuilder$.buildOrThrow();
      ImmutableMap<String, String> inputIds = inputIdsBuilder$ == null ? ImmutableMap.of() : inputIdsBuilder$.buildOrThrow();
      ImmutableMap<String, String> nodeIds = nodeIdsBuilder$ == null ? ImmutableMap.of() : nodeIdsBuilder$.buildOrThrow();
      return new AutoValue_IdMappingsDTOV1(
          streamIds,
          inputIds,
          nodeIds);
    }
  }

}
