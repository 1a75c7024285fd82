/*
 * Jackson target for a request body. Unknown JSON fields are ignored, and because events is a Set,
 * identical event strings in one body are kept only once.
 */
package org.zennoren.enterprise.integrations.bitddefender;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public record BitdefenderPayload(String cef, Set<String> events) {
}
