/*
 * Immutable implementation of AssetHistoryStreamConfig, instantiated by
 * AssetHistoryStreamConfig.create. It holds one stream id, written to JSON as "stream_id", and
 * bases equality and hashing on that id alone.
 */
package org.zennoren.plugins.securityapp.asset.history;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("Nullness")
final class AutoValue_AssetHistoryStreamConfig extends AssetHistoryStreamConfig {

  private final String streamId;

  AutoValue_AssetHistoryStreamConfig(
      String streamId) {
    // A missing stream_id in the stored JSON fails here, so equals and hashCode never meet a null
    // id.
    if (streamId == null) {
      throw new NullPointerException("Null streamId");
    }
    this.streamId = streamId;
  }

  @JsonProperty(value = "stream_id") @Override public String streamId() { return streamId; }

  @Override
  public String toString() {
    return "AssetHistoryStreamConfig{"
        + "streamId=" + streamId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AssetHistoryStreamConfig) {
      AssetHistoryStreamConfig that = (AssetHistoryStreamConfig) o;
      return this.streamId.equals(that.streamId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With one field the result is 1000003 XOR the id's hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    return h$;
  }

}
