/*
 * Wraps an UnboundID-based LDAP connector with the user and group lookups that team sync needs.
 * Users are fetched by base64 unique IDs through batched OR filters. Groups are either enumerated
 * in full (with or without member attributes, paged or not) or resolved per user by one of three
 * strategies chosen from the search config: a matching-rule-in-chain search or AD resolver, a
 * nested-group resolver, or a direct membership search. Org-wide enumeration opens its own
 * connection and is memoized in a short-lived cache that invalidateGroupEnumerationCache clears.
 * All LDAP traffic goes through the delegate, and every group entry becomes an LDAPGroup via
 * createLDAPGroup.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.util.Base64;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.LDAPUser;
import org.zennoren.security.authservice.ldap.UnboundLDAPConfig;
import org.zennoren.security.authservice.ldap.UnboundLDAPConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton, so every caller that receives this injected instance shares the group enumeration
 * cache below.
 */
@Singleton
public class EnterpriseUnboundLDAPConnector {

    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseUnboundLDAPConnector.class);

    /**
     * Maximum number of unique-ID equality filters ORed into one user search; for example, 600
     * valid IDs give searches of 250, 250 and 100.
     */
    private static final int USER_LOOKUP_BATCH_SIZE = 250;
    /**
     * Page size passed to the delegate's paginated searches when enumerating groups.
     */
    private static final int GROUP_SEARCH_PAGE_SIZE = 500;
    /**
     * Lifetime of a cached org-wide group enumeration, counted from when it was written.
     */
    private static final long GROUP_ENUMERATION_CACHE_TTL_SECONDS = 60L;
    /**
     * Matching rule identifier placed in the extensible-match filters built by
     * createMatchingRuleInChainFilter.
     */
    private static final String LDAP_MATCHING_RULE_IN_CHAIN = "1.2.840.113556.1.4.1941";

    /**
     * Underlying connector that connects, searches, reads entries by DN and builds users and
     * entries; many public methods here simply forward to it.
     */
    private final UnboundLDAPConnector delegate;

    private final LDAPGroupResolver.Factory groupResolverFactory;
    private final ADGroupMembershipResolver.Factory adGroupResolverFactory;

    /**
     * Holds org-wide group enumerations keyed by groupEnumerationCacheKey, so callers with the
     * same servers, bind user and group search settings reuse one result until it expires.
     */
    private final Cache<String, ImmutableSet<LDAPGroup>> groupEnumerationCache = CacheBuilder.newBuilder()
            .expireAfterWrite(GROUP_ENUMERATION_CACHE_TTL_SECONDS, TimeUnit.SECONDS)
            .build();

    @Inject
    public EnterpriseUnboundLDAPConnector(UnboundLDAPConnector ldapConnector,
                                          LDAPGroupResolver.Factory groupResolverFactory,
                                          ADGroupMembershipResolver.Factory adGroupResolverFactory) {
        this.delegate = ldapConnector;
        this.groupResolverFactory = groupResolverFactory;
        this.adGroupResolverFactory = adGroupResolverFactory;
    }

    /**
     * Opens a connection through the delegate; findAllGroupsForOrgWideSync calls this itself and
     * closes the connection after loading.
     */
    public LDAPConnection connect(LDAPConnectorConfig ldapConfig) throws GeneralSecurityException, LDAPException {
        return delegate.connect(ldapConfig);
    }

    /**
     * Decodes the base64 principal to raw bytes before searching, so malformed input fails with
     * ParseException before any LDAP query.
     */
    public Optional<LDAPUser> findUserByUniqueId(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, String base64Principal) throws LDAPException, ParseException {
        return delegate.searchUserByUniqueId(connection, searchConfig.toUnboundLDAPConfig(), Base64.decode(base64Principal));
    }

    /**
     * Returns users keyed by the caller's own input strings; IDs that are not valid base64 or
     * match no entry are absent, and an empty input makes no search and yields an empty map.
     */
    @WithSpan
    public Map<String, LDAPUser> findUsersByUniqueIds(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig,
                                                      Collection<String> base64UniqueIds) throws LDAPException {
        final UnboundLDAPConfig config = searchConfig.toUnboundLDAPConfig();

        // The set collapses duplicates, for example when a configured attribute equals one of the
        // fixed names.
        final ImmutableSet<String> attributes = ImmutableSet.<String>builder()
                .add("userPrincipalName")
                // AD-specific attribute
                .add("userAccountControl")
                .addAll(config.emailAttributes())
                .add(config.userUniqueIdAttribute())
                .add(config.userNameAttribute())
                .add(config.userFullNameAttribute())
                // For group membership resolution
                .add("memberOf")
                .build();

        // OR-filter on the decoded raw bytes and key the results by the canonical base64 re-encoding of those bytes,
        // so inputs that encode the same bytes differently still match the entry's base64 unique ID.
        final Map<String, String> canonicalToInput = new HashMap<>();
        final List<Filter> idFilters = new ArrayList<>();
        for (String base64UniqueId : base64UniqueIds) {
            try {
                final byte[] rawId = Base64.decode(base64UniqueId);
                // When two inputs decode to the same bytes, the later input overwrites the earlier
                // one here, so only the later one appears as a result key.
                canonicalToInput.put(Base64.encode(rawId), base64UniqueId);
                idFilters.add(Filter.createEqualityFilter(config.userUniqueIdAttribute(), rawId));
            } catch (ParseException e) {
                // A bad ID is logged and skipped, so one malformed value does not fail the whole
                // lookup.
                LOG.warn("Skipping invalid base64 unique ID <{}>", base64UniqueId, e);
            }
        }

        final Map<String, LDAPUser> usersByUniqueId = new HashMap<>();

        // Search in bounded batches instead of a single OR filter over all unique IDs.
        for (List<Filter> batch : Lists.partition(idFilters, USER_LOOKUP_BATCH_SIZE)) {
            final ImmutableList<LDAPEntry> entries = delegate.search(connection, config.userSearchBase(),
                    Filter.createORFilter(batch), config.userUniqueIdAttribute(), attributes);
            for (LDAPEntry entry : entries) {
                // Maps the entry back to the caller's exact input spelling; an entry whose ID was
                // not requested gives null and is dropped.
                final String originalId = canonicalToInput.get(entry.base64UniqueId());
                if (originalId != null) {
                    usersByUniqueId.put(originalId, delegate.createLDAPUser(config, entry));
                }
            }
        }

        return usersByUniqueId;
    }

    /**
     * Finds all groups according to the search configuration with attributes needed by a complete sync, including 'members'
     */
    public ImmutableSet<LDAPGroup> findAllGroups(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig) throws LDAPException {
        return findAllGroups(connection, searchConfig, true, true);
    }

    /**
     * Finds all groups according to the search configuration with the minimal attributes for a per-user sync, excluding the group 'members'
     */
    public ImmutableSet<LDAPGroup> findAllGroupsForPerUserSync(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig) throws LDAPException {
        return findAllGroups(connection, searchConfig, false, false);
    }

    /**
     * Shared by the three public enumerations: full sync requests members and pages, per-user sync
     * does neither, and org-wide sync pages without members.
     */
    private ImmutableSet<LDAPGroup> findAllGroups(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig,
                                                  boolean includeMembers, boolean paginate) throws LDAPException {
        final Filter filter = Filter.create(searchConfig.groupSearchPattern());
        final ImmutableSet.Builder<String> requestedAttributes = ImmutableSet.<String>builder()
                .add(searchConfig.groupUniqueIdAttribute())
                .add(searchConfig.groupNameAttribute())
                .add("description");
        // All three membership attributes are fetched so createLDAPGroup can fill the member list
        // from whichever one the server uses.
        if (includeMembers) {
            requestedAttributes.add("member").add("uniqueMember").add("memberUid");
        }

        // The paginated path fetches in pages of GROUP_SEARCH_PAGE_SIZE; the other path issues a
        // single search.
        final ImmutableList<LDAPEntry> groupEntries = paginate
                ? ImmutableList.copyOf(delegate.searchPaginated(connection, searchConfig.groupSearchBase(),
                        filter, searchConfig.groupUniqueIdAttribute(), requestedAttributes.build(), GROUP_SEARCH_PAGE_SIZE))
                : delegate.search(connection, searchConfig.groupSearchBase(),
                        filter, searchConfig.groupUniqueIdAttribute(), requestedAttributes.build());
        // The always-true predicate keeps every group found.
        return toGroups(groupEntries, searchConfig.groupNameAttribute(), id -> true);
    }

    /**
     * Finds all groups for an org-wide sync, excluding the group 'members'. Results are cached for a short time per
     * server and group search configuration; empty results are not kept.
     */
    @WithSpan
    public ImmutableSet<LDAPGroup> findAllGroupsForOrgWideSync(LDAPConnectorConfig connectorConfig, EnterpriseUnboundLDAPConfig searchConfig) throws GeneralSecurityException, LDAPException {
        final String cacheKey = groupEnumerationCacheKey(connectorConfig, searchConfig);
        final ImmutableSet<LDAPGroup> groups;
        try {
            // The loader runs only on a cache miss; it opens its own connection, and
            // try-with-resources closes it whether or not the search throws.
            groups = groupEnumerationCache.get(cacheKey, () -> {
                try (LDAPConnection connection = connect(connectorConfig)) {
                    return findAllGroups(connection, searchConfig, false, true);
                }
            });
        } catch (ExecutionException e) {
            // The cache wraps checked loader exceptions in ExecutionException; unwrapping rethrows
            // the declared LDAPException or GeneralSecurityException with its original type, and
            // any other cause becomes IllegalStateException.
            final Throwable cause = e.getCause();
            if (cause instanceof LDAPException ldapException) {
                throw ldapException;
            }
            if (cause instanceof GeneralSecurityException generalSecurityException) {
                throw generalSecurityException;
            }
            throw new IllegalStateException("Failed to enumerate groups for team sync", cause);
        }
        // An empty enumeration is evicted right after being returned, so the next call queries
        // LDAP again instead of reusing it for the full TTL.
        if (groups.isEmpty()) {
            groupEnumerationCache.invalidate(cacheKey);
        }
        return groups;
    }

    /**
     * Invalidate any cached group enumeration so the next call re-queries LDAP.
     */
    public void invalidateGroupEnumerationCache() {
        groupEnumerationCache.invalidateAll();
    }

    @VisibleForTesting
    static String groupEnumerationCacheKey(LDAPConnectorConfig connectorConfig, EnterpriseUnboundLDAPConfig searchConfig) {
        // Each server becomes host:port, joined by commas in list order, so the same servers
        // listed in another order give a different key.
        final String servers = connectorConfig.serverList().stream()
                .map(server -> server.hostname() + ":" + server.port())
                .collect(Collectors.joining(","));
        // A NUL separator keeps adjacent fields from running together, so the fields "a","bc" and
        // "ab","c" give different keys; a missing system username contributes an empty field.
        return String.join("\0",
                servers,
                connectorConfig.systemUsername().orElse(""),
                searchConfig.groupSearchBase(),
                searchConfig.groupSearchPattern(),
                searchConfig.groupUniqueIdAttribute(),
                searchConfig.groupNameAttribute());
    }

    /**
     * Finds all groups that have the given user as a member.
     *
     * @param connection the LDAP connection
     * @param searchConfig the search configuration
     * @param user the user
     * @param includeGroup predicate whether the groups should be included in the results.
     */
    public ImmutableSet<LDAPGroup> findGroupsForUser(LDAPConnection connection,
                                                     EnterpriseUnboundLDAPConfig searchConfig,
                                                     LDAPUser user,
                                                     Predicate<String> includeGroup) throws LDAPException {
        // The matching-rule-in-chain check comes first, so it wins even when resolveNestedGroups
        // is also set; with neither option set, only direct memberships are found.
        if (searchConfig.supportsMatchingRuleInChain()) {
            return findNestedGroupsForUserWithMatchingRuleInChain(connection, searchConfig, user, includeGroup);
        }
        if (searchConfig.resolveNestedGroups()) {
            return findNestedGroupsForUser(connection, searchConfig, user, includeGroup);
        } else {
            return findDirectGroupsForUser(connection, searchConfig, user, includeGroup);
        }
    }

    private ImmutableSet<LDAPGroup> findNestedGroupsForUserWithMatchingRuleInChain(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, LDAPUser user, Predicate<String> includeGroup) throws LDAPException {
        final Filter searchPatternFilter = Filter.create(searchConfig.groupSearchPattern());
        // The configured group pattern is ANDed with chain matches of member and uniqueMember
        // against the user's DN; memberUid is not consulted on this path.
        final Filter membersFilter = Filter.createANDFilter(searchPatternFilter, Filter.createORFilter(
                createMatchingRuleInChainFilter("member", user.dn()),
                createMatchingRuleInChainFilter("uniqueMember", user.dn())));
        // The matching rule in chain matches all groups the user belongs to, including transitive memberships
        final ImmutableList<LDAPEntry> groups = delegate.search(connection,
                searchConfig.groupSearchBase(),
                membersFilter,
                searchConfig.groupUniqueIdAttribute(),
                ImmutableSet.of(
                        searchConfig.groupUniqueIdAttribute(),
                        searchConfig.groupNameAttribute(),
                        "description",
                        "member",
                        "uniqueMember"));
        return toGroups(groups, searchConfig.groupNameAttribute(), includeGroup);
    }

    private Filter createMatchingRuleInChainFilter(String attribute, String value) {
        // The false argument leaves DN components out of the match, so only the named attribute is
        // tested.
        return Filter.createExtensibleMatchFilter(attribute, LDAP_MATCHING_RULE_IN_CHAIN, false, value);
    }

    /**
     * Finds all groups for a single user. Uses the AD resolver's single-member lookup when the matching rule in
     * chain is supported, otherwise falls back to {@link #findGroupsForUser}.
     *
     * @param connection   The connection to the LDAP server. Used to perform additional queries.
     * @param userSearchConfig configuration options for the lookup.
     * @param user         The user to lookup groups for.
     * @param includeGroup predicate whether the groups should be included in the results.
     * @return A collection of LDAPGroup objects representing the groups the user is a member of.
     */
    @WithSpan
    public ImmutableSet<LDAPGroup> findGroupsForSingleUser(LDAPConnection connection,
                                                           EnterpriseUnboundLDAPConfig userSearchConfig,
                                                           LDAPUser user,
                                                           Predicate<String> includeGroup) throws LDAPException {
        // With the matching rule in chain, an AD resolver is created for this call alone;
        // otherwise the call resolves exactly as findGroupsForUser does.
        if (userSearchConfig.supportsMatchingRuleInChain()) {
            final ADGroupMembershipResolver groupMembershipResolver = adGroupResolverFactory.create(connection, userSearchConfig, includeGroup);
            return groupMembershipResolver.findGroupsForSingleMember(user);
        } else {
            return findGroupsForUser(connection, userSearchConfig, user, includeGroup);
        }
    }

    /**
     * Finds groups for multiple users, sharing a single group membership resolver across users.
     *
     * @param connection the LDAP connection
     * @param searchConfig the search configuration
     * @param usersByKey the users to resolve groups for, keyed by an identifier of the caller's choosing
     * @param includeGroup predicate indicating which groups should be included in the results
     * @return a map of the same keys to the groups that each user is a member of
     */
    @WithSpan
    public Map<String, ImmutableSet<LDAPGroup>> findGroupsForUsers(LDAPConnection connection,
                                                                   EnterpriseUnboundLDAPConfig searchConfig,
                                                                   Map<String, LDAPUser> usersByKey,
                                                                   Predicate<String> includeGroup) throws LDAPException {
        // Created once and reused for every user in the loop, so any state the resolver keeps is
        // shared across users; null means neither nested option is set.
        final GroupMembershipResolver sharedResolver = groupMembershipResolver(connection, searchConfig, includeGroup);

        final ImmutableMap.Builder<String, ImmutableSet<LDAPGroup>> groupsByKey = ImmutableMap.builder();
        // Keys come from a map, so the immutable builder never sees a duplicate key; an empty
        // input returns an empty map.
        for (Map.Entry<String, LDAPUser> entry : usersByKey.entrySet()) {
            final ImmutableSet<LDAPGroup> groups;
            if (sharedResolver != null) {
                groups = sharedResolver.findGroupsForMember(entry.getValue());
            } else {
                // Without a shared resolver, findGroupsForUser falls through to the
                // direct-membership search for each user.
                groups = findGroupsForUser(connection, searchConfig, entry.getValue(), includeGroup);
            }
            groupsByKey.put(entry.getKey(), groups);
        }
        return groupsByKey.build();
    }

    /**
     * Creates and returns a shared group membership resolver for multi-user lookups,
     * or {@code null} if each user should be resolved individually via {@link #findGroupsForUser}.
     */
    private GroupMembershipResolver groupMembershipResolver(LDAPConnection connection,
                                                            EnterpriseUnboundLDAPConfig searchConfig,
                                                            Predicate<String> includeGroup) {
        // Uses the same precedence as findGroupsForUser: the AD resolver for matching rule in
        // chain first, then the nested-group resolver.
        if (searchConfig.supportsMatchingRuleInChain()) {
            return adGroupResolverFactory.create(connection, searchConfig, includeGroup);
        }
        if (searchConfig.resolveNestedGroups()) {
            return groupResolverFactory.create(connection, searchConfig, includeGroup);
        }
        return null;
    }

    List<LDAPEntry> searchGroupsPaginated(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, Set<String> attributes) throws LDAPException {
        // The ID, name and description attributes are always requested, the caller's extra
        // attributes are added, and duplicates collapse in the set.
        final ImmutableSet<String> fetchedAttributes = ImmutableSet.<String>builder()
                .add(searchConfig.groupUniqueIdAttribute())
                .add(searchConfig.groupNameAttribute())
                .add("description")
                .addAll(attributes)
                .build();

        return delegate.searchPaginated(connection,
                searchConfig.groupSearchBase(),
                Filter.create(searchConfig.groupSearchPattern()),
                searchConfig.groupUniqueIdAttribute(),
                fetchedAttributes,
                GROUP_SEARCH_PAGE_SIZE);
    }

    Optional<LDAPEntry> findGroupByDn(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, String groupDn) throws LDAPException {
        // Restricts the DN match to groups under the group search base that also satisfy the
        // configured search pattern.
        final Filter filter = Filter.createANDFilter(
                Filter.create(searchConfig.groupSearchPattern()),
                Filter.createEqualityFilter("distinguishedName", groupDn));
        return findGroupByDn(connection, searchConfig, filter);
    }

    /**
     * Finds a group by its DN without applying the configured group search pattern, so groups that the pattern
     * would exclude can still be used for nested group resolution.
     *
     * @param connection   the LDAP connection
     * @param searchConfig the search configuration, providing connection settings and attribute names
     * @param groupDn the group DN
     * @return the group entry, if it exists and is accessible, otherwise an empty {@link Optional}
     * @throws LDAPException if an LDAP error occurs
     */
    Optional<LDAPEntry> findGroupEntryByDnIgnoringPattern(LDAPConnection connection,
                                                          EnterpriseUnboundLDAPConfig searchConfig,
                                                          String groupDn) throws LDAPException {
        // Reads the entry at the DN directly instead of searching, so neither the search base nor
        // the pattern narrows the result.
        return delegate.readEntryByDn(connection,
                groupDn,
                searchConfig.groupUniqueIdAttribute(),
                ImmutableSet.of(
                        searchConfig.groupUniqueIdAttribute(),
                        searchConfig.groupNameAttribute(),
                        "description",
                        "memberOf"
                ));
    }

    /**
     * memberOf is requested so callers can follow the group's own parents; if several entries
     * match, only the first is returned.
     */
    private Optional<LDAPEntry> findGroupByDn(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, Filter filter) throws LDAPException {
        ImmutableList<LDAPEntry> groups = delegate.search(connection,
                searchConfig.groupSearchBase(),
                filter,
                searchConfig.groupUniqueIdAttribute(),
                ImmutableSet.of(
                        searchConfig.groupUniqueIdAttribute(),
                        searchConfig.groupNameAttribute(),
                        "description",
                        "memberOf"
                ));

        return groups.stream().findFirst();
    }

    /**
     * Creates a fresh resolver on each call, unlike findGroupsForUsers, which reuses one across
     * users.
     */
    private ImmutableSet<LDAPGroup> findNestedGroupsForUser(LDAPConnection connection, EnterpriseUnboundLDAPConfig searchConfig, LDAPUser user, Predicate<String> includeGroup) throws LDAPException {
        final LDAPGroupResolver groupResolver = groupResolverFactory.create(connection, searchConfig, includeGroup);
        return groupResolver.findGroupsForMember(user);
    }

    private ImmutableSet<LDAPGroup> findDirectGroupsForUser(LDAPConnection connection,
                                                            EnterpriseUnboundLDAPConfig searchConfig,
                                                            LDAPUser user,
                                                            Predicate<String> includeGroup) throws LDAPException {
        // Matches the DN-valued member and uniqueMember attributes against the user's DN and
        // memberUid against the username, the same three attributes createLDAPGroup reads.
        final Filter filter = Filter.createANDFilter(
                Filter.create(searchConfig.groupSearchPattern()),
                Filter.createORFilter(
                        Filter.createEqualityFilter("member", user.dn()),
                        Filter.createEqualityFilter("uniqueMember", user.dn()),
                        Filter.createEqualityFilter("memberUid", user.username())
                ));

        final ImmutableList<LDAPEntry> groups = delegate.search(connection,
                searchConfig.groupSearchBase(),
                filter,
                searchConfig.groupUniqueIdAttribute(),
                ImmutableSet.of(
                        searchConfig.groupUniqueIdAttribute(),
                        searchConfig.groupNameAttribute(),
                        "description",
                        "member",
                        "uniqueMember",
                        "memberUid"
                ));

        return toGroups(groups, searchConfig.groupNameAttribute(), includeGroup);
    }

    public Filter getDNFilter(LDAPEntry entry) {
        return getDNFilter(entry.dn());
    }

    /**
     * Builds a filter from only the leftmost RDN, so it matches any entry with that RDN wherever
     * it sits; cn=Admins,ou=Groups gives (cn=Admins), and a multi-valued RDN such as cn=a+uid=b
     * gives the AND of (cn=a) and (uid=b).
     */
    public Filter getDNFilter(String dnString) {
        // A blank string is rejected here with IllegalArgumentException; a non-blank string that
        // fails to parse is also turned into IllegalArgumentException below.
        Preconditions.checkArgument(!StringUtils.isBlank(dnString), "dnString cannot be blank");
        try {
            final DN dn = new DN(dnString);
            final String[] names = dn.getRDN().getAttributeNames();
            final String[] values = dn.getRDN().getAttributeValues();
            final List<Filter> components = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                components.add(Filter.createEqualityFilter(names[i], values[i]));
            }
            // A single component is returned as is rather than wrapped in a one-element AND.
            return components.size() == 1 ? components.get(0) : Filter.createANDFilter(components);
        } catch (LDAPException e) {
            throw new IllegalArgumentException("Couldn't parse DN string: " + dnString, e);
        }
    }

    public LDAPEntry createLDAPEntry(Entry entry, String uniqueIdAttribute) {
        return delegate.createLDAPEntry(entry, uniqueIdAttribute);
    }

    public LDAPUser createLDAPUser(UnboundLDAPConfig config, Entry entry) {
        return delegate.createLDAPUser(config, entry);
    }

    public LDAPUser createLDAPUser(UnboundLDAPConfig config, LDAPEntry ldapEntry) {
        return delegate.createLDAPUser(config, ldapEntry);
    }

    public LDAPGroup createLDAPGroup(EnterpriseUnboundLDAPConfig config, LDAPEntry ldapEntry) {
        return createLDAPGroup(ldapEntry, config.groupNameAttribute());
    }

    /**
     * Members come from the first attribute present in the order member, uniqueMember, memberUid;
     * the others are ignored even if the entry also carries them, and an entry with none of them
     * yields an empty list.
     */
    public LDAPGroup createLDAPGroup(LDAPEntry ldapEntry, String groupNameAttribute) {
        final ImmutableList<String> members;
        if (ldapEntry.hasAttribute("member")) {
            members = ldapEntry.allAttributeValues("member").orElse(ImmutableList.of());
        } else if (ldapEntry.hasAttribute("uniqueMember")) {
            members = ldapEntry.allAttributeValues("uniqueMember").orElse(ImmutableList.of());
        } else if (ldapEntry.hasAttribute("memberUid")) {
            members = ldapEntry.allAttributeValues("memberUid").orElse(ImmutableList.of());
        } else {
            members = ImmutableList.of();
        }

        // Description falls back to the empty string when the attribute is absent.
        String description = "";
        if (ldapEntry.hasAttribute("description")) {
            description = ldapEntry.firstAttributeValue("description").orElse("");
        }

        return LDAPGroup.builder()
                .id(ldapEntry.base64UniqueId())
                .name(ldapEntry.nonBlankAttribute(groupNameAttribute))
                .description(description)
                .members(members)
                .entry(ldapEntry)
                .build();
    }

    /**
     * Groups are built before filtering because the predicate tests the base64 group ID; the
     * resulting set drops groups that compare equal.
     */
    private ImmutableSet<LDAPGroup> toGroups(ImmutableList<LDAPEntry> groups, String groupNameAttribute, Predicate<String> includeGroup) {
        return groups.stream()
                .map(e -> createLDAPGroup(e, groupNameAttribute))
                .filter(g -> includeGroup.test(g.id()))
                .collect(ImmutableSet.toImmutableSet());
    }
}
