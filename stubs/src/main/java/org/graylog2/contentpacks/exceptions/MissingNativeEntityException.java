// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.exceptions;

import org.graylog2.contentpacks.model.entities.EntityDescriptor;

/** An entity that an installed entity needs is neither in the pack nor on the system. */
public class MissingNativeEntityException extends ContentPackException {
    private final EntityDescriptor entityDescriptor;

    public MissingNativeEntityException(EntityDescriptor entityDescriptor) {
        super("Missing native entity: " + entityDescriptor);
        this.entityDescriptor = entityDescriptor;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }
}
