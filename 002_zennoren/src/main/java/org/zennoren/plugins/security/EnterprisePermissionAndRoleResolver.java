package org.zennoren.plugins.security;

import org.zennoren.security.PermissionAndRoleResolver;

/**
 * Takes the place of the host's permission and role resolver; the host calls none of its members
 * in this build.
 */
public class EnterprisePermissionAndRoleResolver implements PermissionAndRoleResolver {
}
