// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

import java.util.Optional;

/** Looks up event procedures for the server (e.g. to show the procedure of an event definition). */
public interface EventProcedureProvider {
    Optional<EventProcedure> get(String id);
}
