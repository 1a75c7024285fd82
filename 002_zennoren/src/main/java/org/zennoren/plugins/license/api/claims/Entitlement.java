package org.zennoren.plugins.license.api.claims;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entitlement of a drawdown contract or license: a product subject such as "/license/security",
 * or "traffic" with a decimal volume in the given unit.
 */
public record Entitlement(@JsonProperty("name") String name,
                          @JsonProperty("value") String value,
                          @JsonProperty("unit") String unit) {
}
