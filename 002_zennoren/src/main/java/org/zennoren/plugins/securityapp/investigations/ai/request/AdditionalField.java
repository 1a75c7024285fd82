package org.zennoren.plugins.securityapp.investigations.ai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One extra field of a log or event sent with a report request: its name and its value as text.
 */
public record AdditionalField(@JsonProperty("name") String name,
                              @JsonProperty("value") String value) {
}
