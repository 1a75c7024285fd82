/*
 * Holds an event definition's description and its extra fields under the JSON keys description and
 * additional_fields.
 */
package org.zennoren.plugins.securityapp.investigations.ai.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record EventDefinitionEntry(@JsonProperty("description") String description,
                                   @JsonProperty("additional_fields") List<AdditionalField> additionalFields) {
}
