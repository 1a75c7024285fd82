/*
 * Jackson-mapped record for one entry of the Graph devices list, keeping only the device id and
 * display name and ignoring any other JSON properties.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.msgraph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MSGraphDevice(
        @JsonProperty(FIELD_DEVICE_ID) String deviceId,
        @JsonProperty(FIELD_DISPLAY_NAME) String displayName
) {
    private static final String FIELD_DEVICE_ID = "deviceId";
    private static final String FIELD_DISPLAY_NAME = "displayName";
}
