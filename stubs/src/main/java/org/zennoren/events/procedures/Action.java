// Stand-in for the host server's event procedures: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.procedures;

/** One kind of step action; a factory makes it for a given config. */
public interface Action {
    interface Factory {
        Action create(ActionConfig config);
    }
}
