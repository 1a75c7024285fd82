// Stand-in for the host server's entity scopes: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities;

/**
 * A scope that stored entities may carry: whether entities of the scope may be edited and deleted.
 * Plug-ins register their scopes with addEntityScope.
 */
public abstract class EntityScope {
    public abstract String getName();

    public abstract boolean isMutable();

    public abstract boolean isDeletable();

    /** Whether this update of an entity of the scope is allowed; by default, whether the scope is mutable. */
    public boolean isMutable(ScopedEntity existingEntity, ScopedEntity updatedEntity) {
        return isMutable();
    }
}
