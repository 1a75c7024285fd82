/*
 * Cluster-wide flag, serialized as ai_enabled, saying whether AI features are on.
 */
package org.zennoren.plugins.securityapp.investigations.ai.config;

import com.fasterxml.jackson.annotation.JsonProperty;

public record AIClusterConfig(@JsonProperty("ai_enabled") boolean aiEnabled) {
}
