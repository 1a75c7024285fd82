/*
 * Describes one recorded consent: which cluster and user accepted which terms version, when, and
 * on which server version, read from snake_case JSON keys.
 */
package org.zennoren.plugins.securityapp.investigations.ai.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

public record Consent(
        @JsonProperty("cluster_id") String clusterId,
        @JsonProperty("user_name") String userName,
        @JsonProperty("terms_and_conditions_version") String termsVersion,
        @JsonProperty("registered_at") DateTime registeredAt,
        @JsonProperty("registered_with_server_version") String registeredWithServerVersion
) {
}
