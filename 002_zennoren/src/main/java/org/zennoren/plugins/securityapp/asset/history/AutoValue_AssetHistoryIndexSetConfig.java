/*
 * Immutable implementation of AssetHistoryIndexSetConfig, instantiated by
 * AssetHistoryIndexSetConfig.create. It carries one index set id, written to JSON as
 * "index_set_id", and bases equality and hashing on it alone.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("Nullness")
final class AutoValue_AssetHistoryIndexSetConfig extends AssetHistoryIndexSetConfig {

  private final String indexSetId;

  /**
   * Rejects null, so a JSON document without index_set_id fails in create instead of producing a
   * config whose equals or hashCode would throw later.
   */
  AutoValue_AssetHistoryIndexSetConfig(
      String indexSetId) {
    if (indexSetId == null) {
      throw new NullPointerException("Null indexSetId");
    }
    this.indexSetId = indexSetId;
  }

  @JsonProperty(value = "index_set_id") @Override public String indexSetId() { return indexSetId; }

  @Override
  public String toString() {
    return "AssetHistoryIndexSetConfig{"
        + "indexSetId=" + indexSetId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssetHistoryIndexSetConfig) {
      AssetHistoryIndexSetConfig that = (AssetHistoryIndexSetConfig) o;
      return this.indexSetId.equals(that.indexSetId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // One field: the hash is 1000003 XOR the id's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= indexSetId.hashCode();
    return h$;
  }

}
