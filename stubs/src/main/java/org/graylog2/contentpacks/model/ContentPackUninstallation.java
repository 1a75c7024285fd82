// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;

import java.util.Map;
import java.util.Set;

/** What removing an installation took away: the entities, and their last state by content pack entity id. */
public record ContentPackUninstallation(Set<NativeEntityDescriptor> entities, Map<ModelId, Object> entityObjects) {
}
