/*
 * One page of the Graph devices list as read by fetchAllPages: entries sit under the JSON key
 * value, an error object may appear instead, and @odata.nextLink names the following page.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.sources.client.MSApiError;
import org.zennoren.plugins.securityapp.asset.sources.client.MSResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSGraphDevicesResponse(
        @JsonProperty(FIELD_DEVICES_VALUE) List<MSGraphDevice> devices,
        @JsonProperty("error") MSApiError error,
        @JsonProperty("@odata.nextLink") String nextLink
) implements MSResponse {

    private static final String FIELD_DEVICES_VALUE = "value";
}
