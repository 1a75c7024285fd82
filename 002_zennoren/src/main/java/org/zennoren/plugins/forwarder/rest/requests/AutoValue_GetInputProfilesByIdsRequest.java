/*
 * Wraps the list of input profile ids sent in a lookup request, with equality and hashing based on
 * that list alone.
 */
package org.zennoren.plugins.forwarder.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;

final class AutoValue_GetInputProfilesByIdsRequest extends GetInputProfilesByIdsRequest {
  private final List<String> inputProfileIds;

  /**
   * Stores the caller's list as given without copying, so later changes to that list show through
   * inputProfileIds(); only null is rejected.
   */
  AutoValue_GetInputProfilesByIdsRequest(
      List<String> inputProfileIds) {
    if (inputProfileIds == null) {
      throw new NullPointerException("Null inputProfileIds");
    }
    this.inputProfileIds = inputProfileIds;
  }

  @JsonProperty("input_profile_ids")
  @Override public List<String> inputProfileIds() {
    return inputProfileIds;
  }

  @Override
  public String toString() {
    return "GetInputProfilesByIdsRequest{"
        + "inputProfileIds=" + inputProfileIds
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GetInputProfilesByIdsRequest) {
      GetInputProfilesByIdsRequest that = (GetInputProfilesByIdsRequest) o;
      return this.inputProfileIds.equals(that.inputProfileIds());
    }
    return false;
  }

  /**
   * With one field the result is 1000003 ^ list hash; for an empty list, whose hash is 1, that
   * gives 1000002.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputProfileIds.hashCode();
    return h$;
  }

}
