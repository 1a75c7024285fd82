/*
 * Generated value class behind ArchiveIndexSetConfig. It holds one index set id, serializes it as
 * "index_set_id", and compares, hashes and prints by that id alone.
 */
package org.zennoren.plugins.archive.config;

import com.fasterxml.jackson.annotation.JsonProperty;

final class AutoValue_ArchiveIndexSetConfig extends ArchiveIndexSetConfig {

  private final String indexSetId;

  AutoValue_ArchiveIndexSetConfig(
      String indexSetId) {
    // A null id fails at construction, so indexSetId() always returns a value.
    if (indexSetId == null) {
      throw new NullPointerException("Null indexSetId");
    }
    this.indexSetId = indexSetId;
  }

  @JsonProperty("index_set_id")
  @Override
  public String indexSetId() {
    return indexSetId;
  }

  @Override
  public String toString() {
    return "ArchiveIndexSetConfig{"
        + "indexSetId=" + indexSetId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ArchiveIndexSetConfig with an equal id string is equal, whatever its concrete class.
    if (o instanceof ArchiveIndexSetConfig) {
      ArchiveIndexSetConfig that = (ArchiveIndexSetConfig) o;
      return this.indexSetId.equals(that.indexSetId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= indexSetId.hashCode();
    return h$;
  }

}
