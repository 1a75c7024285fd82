package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import jakarta.inject.Inject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.LDAPUser;

/**
 * Finds the groups of a member the Active Directory way: from the member's "memberOf" values up
 * through each group's own "memberOf", so nested groups count. A group is returned when it matches
 * the group search pattern and passes the include predicate; groups that don't match are still
 * walked through. Group lookups are cached for the life of the resolver, so one resolver serves
 * many users of one sync.
 */
public class ADGroupMembershipResolver implements GroupMembershipResolver {
    private final EnterpriseUnboundLDAPConnector ldapConnector;
    private final LDAPConnection connection;
    private final EnterpriseUnboundLDAPConfig searchConfig;
    private final Predicate<String> includeGroup;

    private final Map<String, Optional<LDAPEntry>> entriesByDn = new HashMap<>();
    private final Map<String, Optional<LDAPGroup>> matchingGroupsByDn = new HashMap<>();

    public interface Factory {
        ADGroupMembershipResolver create(LDAPConnection connection,
                                         EnterpriseUnboundLDAPConfig searchConfig,
                                         Predicate<String> includeGroup);
    }

    @Inject
    public ADGroupMembershipResolver(EnterpriseUnboundLDAPConnector ldapConnector,
                                     @Assisted LDAPConnection connection,
                                     @Assisted EnterpriseUnboundLDAPConfig searchConfig,
                                     @Assisted Predicate<String> includeGroup) {
        this.ldapConnector = ldapConnector;
        this.connection = connection;
        this.searchConfig = searchConfig;
        this.includeGroup = includeGroup;
    }

    /**
     * The groups of one member, for a sign-in; the same walk as for many members.
     */
    public ImmutableSet<LDAPGroup> findGroupsForSingleMember(LDAPUser member) throws LDAPException {
        return findGroupsForMember(member);
    }

    @Override
    public ImmutableSet<LDAPGroup> findGroupsForMember(LDAPUser member) throws LDAPException {
        final ImmutableSet.Builder<LDAPGroup> groups = ImmutableSet.builder();
        final Set<String> visited = new HashSet<>();
        final Deque<String> pending = new ArrayDeque<>(memberOf(member.entry()));

        while (!pending.isEmpty()) {
            final String groupDn = pending.pop();
            if (!visited.add(groupDn.toLowerCase(Locale.US))) {
                continue;
            }
            matchingGroup(groupDn).filter(group -> includeGroup.test(group.id())).ifPresent(groups::add);
            final Optional<LDAPEntry> entry = entry(groupDn);
            if (entry.isPresent()) {
                pending.addAll(memberOf(entry.get()));
            }
        }
        return groups.build();
    }

    private static ImmutableList<String> memberOf(LDAPEntry entry) {
        return entry.allAttributeValues("memberOf").orElse(ImmutableList.of());
    }

    private Optional<LDAPEntry> entry(String groupDn) throws LDAPException {
        final String key = groupDn.toLowerCase(Locale.US);
        if (!entriesByDn.containsKey(key)) {
            entriesByDn.put(key, ldapConnector.findGroupEntryByDnIgnoringPattern(connection, searchConfig, groupDn));
        }
        return entriesByDn.get(key);
    }

    private Optional<LDAPGroup> matchingGroup(String groupDn) throws LDAPException {
        final String key = groupDn.toLowerCase(Locale.US);
        if (!matchingGroupsByDn.containsKey(key)) {
            matchingGroupsByDn.put(key, ldapConnector.findGroupByDn(connection, searchConfig, groupDn)
                    .map(entry -> ldapConnector.createLDAPGroup(searchConfig, entry)));
        }
        return matchingGroupsByDn.get(key);
    }
}
