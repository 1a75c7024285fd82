package org.zennoren.plugins.security.collections;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.grn.GRN;

/**
 * The request to update collections.
 */
@AutoValue
public abstract class CollectionUpdateRequest {

    @JsonProperty("added_entities")
    public abstract Set<GRN> addedEntities();

    @JsonProperty("removed_entities")
    public abstract Set<GRN> removedEntities();

    /**
     * Either field may be missing or null in the JSON. Each becomes an empty set, so an empty
     * request body changes nothing.
     */
    @JsonCreator
    public static CollectionUpdateRequest create(@JsonProperty("added_entities") @Nullable Set<GRN> addedEntities,
            @JsonProperty("removed_entities") @Nullable Set<GRN> removedEntities) {
        return new AutoValue_CollectionUpdateRequest(
                MoreObjects.firstNonNull(addedEntities, Collections.emptySet()),
                MoreObjects.firstNonNull(removedEntities, Collections.emptySet()));
    }
}
