/*
 * Value class holding three string-to-string maps of stream, input and node ids, which Jackson
 * serializes under the names streams, inputs and nodes. The constructor throws a
 * NullPointerException naming any map that is null, so the getters, equals and hashCode need no
 * null checks. Equality accepts any IdMappings and compares the three maps by content.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

final class AutoValue_IdMappings extends IdMappings {

  private final Map<String, String> streamIds;

  private final Map<String, String> inputIds;

  private final Map<String, String> nodeIds;

  AutoValue_IdMappings(
      Map<String, String> streamIds,
      Map<String, String> inputIds,
      Map<String, String> nodeIds) {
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
  public Map<String, String> getStreamIds() {
    return streamIds;
  }

  @JsonProperty("inputs")
  @Override
  public Map<String, String> getInputIds() {
    return inputIds;
  }

  @JsonProperty("nodes")
  @Override
  public Map<String, String> getNodeIds() {
    return nodeIds;
  }

  @Override
  public String toString() {
    return "IdMappings{"
        + "streamIds=" + streamIds + ", "
        + "inputIds=" + inputIds + ", "
        + "nodeIds=" + nodeIds
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the getters of any IdMappings, not just this class, so equal content from
    // another implementation still matches.
    if (o instanceof IdMappings) {
      IdMappings that = (IdMappings) o;
      return this.streamIds.equals(that.getStreamIds())
          && this.inputIds.equals(that.getInputIds())
          && this.nodeIds.equals(that.getNodeIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the three map hashes in field order with the multiplier 1000003, using the same fields
    // as equals so equal mappings hash alike.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= streamIds.hashCode();
    h$ *= 1000003;
    h$ ^= inputIds.hashCode();
    h$ *= 1000003;
    h$ ^= nodeIds.hashCode();
    return h$;
  }

}
