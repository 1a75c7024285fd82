/*
 * Lets Jackson read JSON into a single field: the "detail" property as an untyped JsonNode tree,
 * with any other properties skipped instead of failing.
 */
package org.zennoren.enterprise.integrations.awssecuritylake.external.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SQSMessage {
    @JsonProperty("detail")
    public JsonNode detail;
}
