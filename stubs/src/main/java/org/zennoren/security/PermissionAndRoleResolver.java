// Stand-in for the host server's permission and role resolver: the server that loads the plug-ins is not part of this project.
package org.zennoren.security;

/** Resolves the permissions and roles a principal holds; a plug-in may replace the host's one. */
public interface PermissionAndRoleResolver {
}
