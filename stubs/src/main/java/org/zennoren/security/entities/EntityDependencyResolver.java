// Stand-in for the host server's entity dependency resolver: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.entities;

/** Resolves what a shared entity depends on; a plug-in may replace the host's one. */
public interface EntityDependencyResolver {
}
