/*
 * Install request body: Jackson fills the public fields from enabled, processingPackIds and
 * spotlightPackIds; absent sets stay null, absent enabled stays false.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonAutoDetect
class InstallBundleRequest {
    @JsonProperty("enabled")
    public boolean enabled;

    @JsonProperty("processingPackIds")
    public Set<String> processingPackIds;

    @JsonProperty("spotlightPackIds")
    public Set<String> spotlightPackIds;
}
