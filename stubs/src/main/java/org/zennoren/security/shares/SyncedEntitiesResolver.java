// Stand-in for the host server's sharing: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.shares;

import org.zennoren.grn.GRN;

import java.util.Set;

/** Names the entities whose shares follow those of a given entity. */
public interface SyncedEntitiesResolver {
    Set<GRN> syncedEntities(GRN primaryEntity);
}
