package org.zennoren.plugins.security.shares;

import org.zennoren.security.entities.EntityDependencyResolver;

/**
 * Takes the place of the host's entity dependency resolver; the host calls none of its members in
 * this build.
 */
public class EnterpriseEntityDependencyResolver implements EntityDependencyResolver {
}
