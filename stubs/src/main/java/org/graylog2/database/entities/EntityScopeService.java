// Stand-in for the host server's entity scope registry: the server that loads the plug-ins is not part of this project.
package org.graylog2.database.entities;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The registered entity scopes by name, and what they allow for an entity. */
@Singleton
public class EntityScopeService {
    private final Map<String, EntityScope> scopes;

    @Inject
    public EntityScopeService(Set<EntityScope> scopes) {
        this.scopes = scopes.stream().collect(Collectors.toMap(EntityScope::getName, Function.identity(), (a, b) -> a));
    }

    public boolean hasValidScope(ScopedEntity entity) {
        return scope(entity).isPresent();
    }

    public boolean isMutable(ScopedEntity entity) {
        return scope(entity).map(EntityScope::isMutable).orElse(false);
    }

    public boolean isMutable(ScopedEntity existingEntity, ScopedEntity updatedEntity) {
        return scope(existingEntity).map(s -> s.isMutable(existingEntity, updatedEntity)).orElse(false);
    }

    public boolean isDeletable(ScopedEntity entity) {
        return scope(entity).map(EntityScope::isDeletable).orElse(false);
    }

    private Optional<EntityScope> scope(ScopedEntity entity) {
        return Optional.ofNullable(entity.scope()).map(scopes::get);
    }
}
