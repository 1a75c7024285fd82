/*
 * JSON body carrying a single flag under the key "enabled".
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record NotificationConfigResponse(@JsonProperty("enabled") boolean enabled) {
}
