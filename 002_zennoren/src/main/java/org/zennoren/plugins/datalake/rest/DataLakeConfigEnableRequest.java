package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Request object for enabling/disabling Data Lake for one or more streams.
 */
public record DataLakeConfigEnableRequest(
    @JsonProperty("stream_ids") Set<String> streamIds,
    @JsonProperty("enabled") boolean enabled
) {

  /**
   * One enabled flag applies to every stream id in the set, and repeated ids collapse into one.
   */
  @JsonProperty("stream_ids")
  @Override
  public Set<String> streamIds() {
    return streamIds;
  }

  @JsonProperty("enabled")
  @Override
  public boolean enabled() {
    return enabled;
  }

}
