/*
 * Contract for resolving an LDAP user's groups, which lets the connector share one resolver across
 * many users.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.common.collect.ImmutableSet;
import com.unboundid.ldap.sdk.LDAPException;

import org.zennoren.security.authservice.ldap.LDAPUser;

public interface GroupMembershipResolver {

    ImmutableSet<LDAPGroup> findGroupsForMember(LDAPUser member) throws LDAPException;
}
