/*
 * Pack-listing filter read from the JSON keys category, tags and input_types; unknown keys are
 * ignored, and an absent key leaves its set null.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PackFilterOptions(
        @JsonProperty("category")
        Set<String> categories,
        @JsonProperty("tags")
        Set<String> tags,
        @JsonProperty("input_types")
        Set<String> inputTypes
) {
}
