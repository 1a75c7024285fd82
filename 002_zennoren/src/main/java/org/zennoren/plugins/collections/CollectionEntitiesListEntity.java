package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.security.shares.Grantee;

/**
 * A row of the entities list of a collection: the entity's id, title, GRN type and owners.
 */
public class CollectionEntitiesListEntity {
    @JsonProperty("id")
    public final String id;
    @JsonProperty("name")
    public final String name;
    @JsonProperty("type")
    public final String type;
    @JsonProperty("owners")
    public final Set<Grantee> owners;

    public CollectionEntitiesListEntity(String id, String name, String type, Set<Grantee> owners) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.owners = owners;
    }
}
