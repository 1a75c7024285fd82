package org.zennoren.plugins.collections.membership;

import org.zennoren.security.entities.EntityRegistrationHandler;

/**
 * Registration hook for collection membership policies. No policy store exists yet, so it keeps
 * the hook's defaults and changes nothing on registration or unregistration.
 */
public class EntityMembershipPoliciesRegistrationHandler implements EntityRegistrationHandler {
}
