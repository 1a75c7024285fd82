/*
 * Describes the JSON-bound request to add GRNs to a collection and remove others. Jackson builds
 * it through create, which turns a missing or null field into an empty set before calling the
 * concrete constructor. Its null checks therefore never fire for JSON input.
 */
package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.grn.GRN;

/**
 * The request to add entities to a collection and remove others from it.
 */
@AutoValue
public abstract class CollectionEntitiesUpdateRequest {

    @JsonProperty("added_entities")
    public abstract Set<GRN> addedEntities();

    @JsonProperty("removed_entities")
    public abstract Set<GRN> removedEntities();

    @JsonCreator
    public static CollectionEntitiesUpdateRequest create(@JsonProperty("added_entities") @Nullable Set<GRN> addedEntities,
            @JsonProperty("removed_entities") @Nullable Set<GRN> removedEntities) {
        // Collections.emptySet() is immutable, so a defaulted field holds a set that rejects add
        // and remove.
        return new AutoValue_CollectionEntitiesUpdateRequest(
                MoreObjects.firstNonNull(addedEntities, Collections.emptySet()),
                MoreObjects.firstNonNull(removedEntities, Collections.emptySet()));
    }
}
