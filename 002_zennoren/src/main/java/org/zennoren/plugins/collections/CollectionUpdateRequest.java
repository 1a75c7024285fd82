package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

/**
 * A new title and description for a collection; its entities are changed through
 * CollectionEntitiesUpdateRequest. A null description removes the description.
 */
public record CollectionUpdateRequest(@JsonProperty("title") @NotBlank String title,
                                      @JsonProperty("description") @Nullable String description) {
}
