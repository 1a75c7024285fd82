/*
 * Carries a map from input type key to display name and gives it value equality through
 * Map.equals, which ignores entry order.
 */
package org.zennoren.plugins.forwarder.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.jspecify.annotations.Nullable;

final class AutoValue_InputTypesSummaryResponse extends InputTypesSummaryResponse {
  private final Map<String, String> types;

  /**
   * The map is stored as passed, so its iteration order, such as a LinkedHashMap's insertion
   * order, is the order its entries are read in when serialized.
   */
  AutoValue_InputTypesSummaryResponse(
      Map<String, String> types) {
    if (types == null) {
      throw new NullPointerException("Null types");
    }
    this.types = types;
  }

  @JsonProperty("types")
  @Override public Map<String, String> types() {
    return types;
  }

  @Override
  public String toString() {
    return "InputTypesSummaryResponse{"
        + "types=" + types
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InputTypesSummaryResponse) {
      InputTypesSummaryResponse that = (InputTypesSummaryResponse) o;
      return this.types.equals(that.types());
    }
    return false;
  }

  /**
   * An empty map hashes to 0, so the result is 1000003 ^ 0 = 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= types.hashCode();
    return h$;
  }

}
