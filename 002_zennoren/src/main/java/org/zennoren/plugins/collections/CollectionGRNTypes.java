package org.zennoren.plugins.collections;

import java.util.Set;

import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypeProvider;

/**
 * A collection itself (who may see, edit or delete it) and, separately, its entities (who may see
 * or change what it holds).
 */
public class CollectionGRNTypes implements GRNTypeProvider {
    public static final GRNType COLLECTION = GRNType.create("collection");
    public static final GRNType COLLECTION_ENTITIES = GRNType.create("collection_entities");

    @Override
    public Set<GRNType> getTypes() {
        return Set.of(COLLECTION, COLLECTION_ENTITIES);
    }
}
