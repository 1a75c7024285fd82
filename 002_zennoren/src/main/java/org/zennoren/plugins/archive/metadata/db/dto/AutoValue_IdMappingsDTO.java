/*
 * Immutable holder of the three id-to-name maps for streams, inputs and nodes, serialized as
 * streams, inputs and nodes. The constructor refuses null maps and keeps each map by reference,
 * without copying. equals and hashCode go by map contents.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;

final class AutoValue_IdMappingsDTO extends IdMappingsDTO {

  private final Map<String, String> streamIds;

  private final Map<String, String> inputIds;

  private final Map<String, String> nodeIds;

  AutoValue_IdMappingsDTO(
      Map<String, String> streamIds,
      Map<String, String> inputIds,
      Map<String, String> nodeIds) {
    // Checked in the order streams, inputs, nodes, so the first null one in that order is the one
    // named in the exception.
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
  public Map<String, String> streamIds() {
    return streamIds;
  }

  @JsonProperty("inputs")
  @Override
  public Map<String, String> inputIds() {
    return inputIds;
  }

  @JsonProperty("nodes")
  @Override
  public Map<String, String> nodeIds() {
    return nodeIds;
  }

  @Override
  public String toString() {
    return "IdMappingsDTO{"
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
    // Map.equals compares entries, not map classes, so a HashMap and an immutable map with the
    // same pairs match; any IdMappingsDTO subclass qualifies.
    if (o instanceof IdMappingsDTO) {
      IdMappingsDTO that = (IdMappingsDTO) o;
      return this.streamIds.equals(that.streamIds())
          && this.inputIds.equals(that.inputIds())
          && this.nodeIds.equals(that.nodeIds());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each map's hash is folded in by multiplying by 1000003 and then XOR-ing. An empty map hashes
    // to 0 but still shifts the result through the multiplication.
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
