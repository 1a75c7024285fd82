/*
 * Resolves nested LDAP group membership in both directions over one caller-supplied connection.
 * Each public lookup runs one group search that collects the included groups, keyed by lower-cased
 * DN. A second group search builds a directed graph with an edge from each group to each DN or UID
 * value in its member attribute. A user's groups are found by walking that graph backwards from
 * the user's DN and uid nodes. A group's members are found by walking it forwards and then
 * searching the user base for the non-group nodes reached, with every search streamed through
 * doSearch to a per-entry callback.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.ImmutableGraph;
import com.google.common.graph.MutableGraph;
import com.google.common.graph.Traverser;
import com.google.common.primitives.Ints;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySourceException;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPEntrySource;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultReferenceEntrySourceException;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.LDAPUser;
import org.zennoren.security.authservice.ldap.UnboundLDAPConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no mutable state between calls; each lookup rebuilds the group map and the graph from
 * fresh searches, so results reflect the directory at call time.
 */
public class LDAPGroupResolver {
    private static final Logger LOG = LoggerFactory.getLogger(LDAPGroupResolver.class);

    private static final ImmutableSet<String> DN_MEMBER_ATTRIBUTES = ImmutableSet.of("member", "uniqueMember");
    private static final ImmutableSet<String> UID_MEMBER_ATTRIBUTES = ImmutableSet.of("memberUid");
    /**
     * A live union view whose iteration order is member, uniqueMember, then memberUid; that order
     * sets the precedence in findMemberAttribute, and the same set names the extra attributes
     * requested by the graph-building search.
     */
    private static final Set<String> GROUP_MEMBER_ATTRIBUTES = Sets.union(DN_MEMBER_ATTRIBUTES, UID_MEMBER_ATTRIBUTES);

    private final EnterpriseUnboundLDAPConnector ldapConnector;
    private final LDAPConnection ldapConnection;
    private final EnterpriseUnboundLDAPConfig ldapConfig;
    /**
     * Tested against each group's base64 unique id in findGroups; a rejected group is left out of
     * results but stays in the graph, so nested paths through it are still followed.
     */
    private final Predicate<String> includeGroup;

    /**
     * DN values come from member or uniqueMember and from group entry DNs, UID values from
     * memberUid.
     */
    enum ValueType {
        DN, UID
    }

    /**
     * AutoValue equality covers both type and value, so a DN and a UID with the same text remain
     * separate nodes.
     */
    @AutoValue
    static abstract class GraphNode {
        public abstract ValueType type();

        public abstract String value();

        public static GraphNode create(ValueType type, String value) {
            // Lower-casing with a fixed locale makes matching case-insensitive and independent of
            // the default locale, e.g. CN=Admins,DC=Example and cn=admins,dc=example become one
            // node; findGroups lower-cases its map keys the same way, so the containsKey lookups
            // during traversal line up.
            final String lowerCaseValue = Objects.requireNonNull(value, "value cannot be null").toLowerCase(Locale.US);
            return new AutoValue_LDAPGroupResolver_GraphNode(type, lowerCaseValue);
        }
    }

    /**
     * Only the connector comes from the injector; connection, config and group predicate are
     * supplied per instance through Factory.create.
     */
    @Inject
    public LDAPGroupResolver(EnterpriseUnboundLDAPConnector connector, @Assisted LDAPConnection ldapConnection,
                             @Assisted EnterpriseUnboundLDAPConfig ldapConfig,
                             @Assisted Predicate<String> includeGroup) {
        this.ldapConnector = connector;
        this.ldapConnection = ldapConnection;
        this.ldapConfig = ldapConfig;
        this.includeGroup = includeGroup;
    }

    /**
     * Find all groups for a given LDAP user, including groups that contain the user indirectly through
     * nested groups.
     * <p>
     * This method traverses the group membership graph in reverse, starting from the user's DN and UID.
     *
     * @param user the LDAP user
     * @return the list of groups
     */
    public ImmutableSet<LDAPGroup> findGroupsForMember(LDAPUser user) throws LDAPException {
        // Find all LDAP group entries
        final ImmutableMap<String, LDAPGroup> groups = findGroups();

        // Build a group membership graph
        final ImmutableGraph<GraphNode> graph = buildGroupMembershipGraph();

        // Compute start nodes for the user
        final Set<GraphNode> memberNodes = buildMemberNodes(user);
        // Keeps only the user nodes the graph knows; a user listed in no group's member attribute
        // gives an empty view and returns at once.
        final Sets.SetView<GraphNode> startNodes = Sets.intersection(memberNodes, graph.nodes());
        if (startNodes.isEmpty()) {
            return ImmutableSet.of();
        }

        // Transposing reverses the group-to-member edges, so the walk climbs from the user to each
        // group listing it, then to groups listing those groups; the traverser visits each node at
        // most once, so membership cycles terminate.
        final Traverser<GraphNode> traverser = Traverser.forGraph(Graphs.transpose(graph));

        // Example: group A lists cn=B,... and B lists memberUid jdoe; the walk from uid jdoe
        // reaches B then A, and both are returned if findGroups included them, while UID nodes and
        // DNs of non-group or excluded entries are dropped.
        return StreamSupport.stream(traverser.depthFirstPreOrder(startNodes).spliterator(), false)
                .filter(node -> node.type() == ValueType.DN)
                .map(GraphNode::value)
                .filter(groups::containsKey)
                .map(groups::get)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Builds at most two start nodes: always the user's DN, plus a UID node when the entry has a
     * non-blank uid.
     */
    private Set<GraphNode> buildMemberNodes(LDAPUser user) {
        final ImmutableSet.Builder<GraphNode> memberNodes = ImmutableSet.builder();

        // Add user DN to the set of start nodes
        memberNodes.add(GraphNode.create(ValueType.DN, user.dn()));

        // Only the "uid" attribute of the user entry is used as a UID start node. If it's not there, groups
        // that reference the user by UID can't be found.
        user.entry().firstAttributeValue("uid").filter(StringUtils::isNotBlank)
                .ifPresent(uid -> memberNodes.add(GraphNode.create(ValueType.UID, uid)));

        return memberNodes.build();
    }

    /**
     * Returns a set of unique users that are somewhere in the subtree of the given group.
     *
     * @param groupDn the group DN
     * @return a set of unique users
     * @throws LDAPException      for LDAP request errors
     */
    public ImmutableSet<LDAPUser> findMembersOfGroup(String groupDn) throws LDAPException {
        // Lower-cased through GraphNode.create, so it matches graph nodes whatever the case of
        // groupDn.
        final GraphNode groupNode = GraphNode.create(ValueType.DN, groupDn);
        final ImmutableMap<String, LDAPGroup> groups = findGroups();
        final ImmutableGraph<GraphNode> graph = buildGroupMembershipGraph();
        // A group is in the graph only if it has a member attribute or is listed by another group;
        // otherwise the method returns empty without any user search.
        if (!graph.nodes().contains(groupNode)) {
            return ImmutableSet.of();
        }

        final Traverser<GraphNode> traverser = Traverser.forGraph(graph);

        // Forward walk from the group; every reached node except included group DNs becomes a user
        // candidate, so UID values and DNs of plain entries or excluded groups go to the user
        // search, while nested groups are only passed through.
        final ImmutableSet<GraphNode> memberNodes = StreamSupport.stream(traverser.depthFirstPreOrder(groupNode).spliterator(), false)
                .filter(node -> node.type() != ValueType.DN || !groups.containsKey(node.value()))
                .collect(ImmutableSet.toImmutableSet());

        return getMembers(memberNodes);
    }

    /**
     * All member filters are ORed into a single subtree search under the user base, requesting
     * only the attributes needed to build an LDAPUser.
     */
    private SearchRequest newMemberSearchRequest(ImmutableSet<Filter> filters) throws LDAPException {
        return new SearchRequest(
                ldapConfig.userSearchBase(),
                SearchScope.SUB,
                Filter.createORFilter(filters),
                ImmutableSet.of(
                        ldapConfig.userUniqueIdAttribute(),
                        ldapConfig.userNameAttribute(),
                        ldapConfig.userFullNameAttribute(),
                        "mail",
                        "rfc822Mailbox",
                        "objectClass"
                ).toArray(new String[0])
        );
    }

    /**
     * Requests just the group id, name and description, since findGroups needs no member values.
     */
    private SearchRequest newGroupSearchRequest() throws LDAPException {
        return newGroupSearchRequest(ImmutableSet.of());
    }

    /**
     * The given attributes are placed before the fixed group attributes; both group searches use
     * the configured pattern, so the map and the graph cover the same entries.
     */
    private SearchRequest newGroupSearchRequest(Set<String> attributes) throws LDAPException {
        return new SearchRequest(
                ldapConfig.groupSearchBase(),
                SearchScope.SUB,
                ldapConfig.groupSearchPattern(),
                (String[]) ArrayUtils.addAll(attributes.toArray(new String[0]), new String[]{
                        ldapConfig.groupUniqueIdAttribute(),
                        ldapConfig.groupNameAttribute(),
                        "description",
                })
        );
    }

    /**
     * Maps each UID node to a uid equality filter and each DN node to the connector's DN filter,
     * then fetches all of them in one search.
     */
    private ImmutableSet<LDAPUser> getMembers(Set<GraphNode> memberNodes) throws LDAPException {
        final UnboundLDAPConfig searchConfig = ldapConfig.toUnboundLDAPConfig();
        final ImmutableSet.Builder<LDAPUser> userBuilder = ImmutableSet.builder();

        final ImmutableSet<Filter> filters = memberNodes.stream()
                .map(node -> node.type() == ValueType.UID ?
                        Filter.createEqualityFilter("uid", node.value()) :
                        ldapConnector.getDNFilter(node.value()))
                .collect(ImmutableSet.toImmutableSet());

        doSearch(newMemberSearchRequest(filters), (entry -> userBuilder.add(ldapConnector.createLDAPUser(searchConfig, entry))));

        return userBuilder.build();
    }

    /**
     * Keys are lower-cased DNs to match GraphNode values; ImmutableMap.Builder rejects duplicate
     * keys at build time, so two included entries whose DNs differ only in case make build throw.
     */
    private ImmutableMap<String, LDAPGroup> findGroups() throws LDAPException {
        final SearchRequest searchRequest = newGroupSearchRequest();
        final ImmutableMap.Builder<String, LDAPGroup> mapBuilder = ImmutableMap.builder();

        doSearch(searchRequest, (entry -> {
            final LDAPEntry ldapEntry = ldapConnector.createLDAPEntry(entry, ldapConfig.groupUniqueIdAttribute());
            if (includeGroup.test(ldapEntry.base64UniqueId())) {
                mapBuilder.put(ldapEntry.dn().toLowerCase(Locale.US), ldapConnector.createLDAPGroup(ldapConfig, ldapEntry));
            }
        }));

        return mapBuilder.build();
    }

    /**
     * Returns the first attribute present in GROUP_MEMBER_ATTRIBUTES order, or null; a group
     * holding both member and memberUid contributes only its member values.
     */
    private Attribute findMemberAttribute(Entry entry) {
        return GROUP_MEMBER_ATTRIBUTES.stream()
                .map(entry::getAttribute)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Each group found by the configured pattern adds one edge per member value; groups without
     * any member attribute add nothing and appear only if another group lists them.
     */
    private ImmutableGraph<GraphNode> buildGroupMembershipGraph() throws LDAPException {
        final MutableGraph<GraphNode> graph = GraphBuilder.directed().build();
        final SearchRequest searchRequest = newGroupSearchRequest(GROUP_MEMBER_ATTRIBUTES);

        doSearch(searchRequest, (entry -> {
            final Attribute member = findMemberAttribute(entry);
            if (member == null) {
                LOG.debug("No member attribute for: {}", entry.getDN());
                return;
            }

            // One value type applies to every value of the chosen attribute: memberUid yields UID
            // nodes, member and uniqueMember yield DN nodes.
            final ValueType valueType = UID_MEMBER_ATTRIBUTES.contains(member.getName()) ? ValueType.UID : ValueType.DN;
            final GraphNode groupNode = GraphNode.create(ValueType.DN, entry.getDN());

            for (String value : member.getValues()) {
                final GraphNode memberNode = GraphNode.create(valueType, value);

                graph.addNode(memberNode);
                graph.putEdge(groupNode, memberNode);
            }
        }));

        // An immutable copy gives the traversals a fixed graph.
        return ImmutableGraph.copyOf(graph);
    }

    private void doSearch(SearchRequest request, Consumer<Entry> consumer) throws LDAPException {
        // Server-side limit of 300 seconds; the saturated cast keeps the value within int range.
        request.setTimeLimitSeconds(Ints.saturatedCast(TimeUnit.MINUTES.toSeconds(5)));
        request.setFollowReferrals(true);
        // Client wait of 360000 ms, one minute beyond the server limit.
        request.setResponseTimeoutMillis(TimeUnit.MINUTES.toMillis(6));

        // false leaves the caller-owned connection open when the source closes; 500 bounds the
        // queue of entries read ahead.
        try (LDAPEntrySource entrySource = new LDAPEntrySource(ldapConnection, request, false, 500)) {
            while (true) {
                try {
                    final Entry entry = entrySource.nextEntry();
                    // nextEntry returns null once all results are read.
                    if (entry == null) {
                        return;
                    }
                    consumer.accept(entry);
                } catch (final SearchResultReferenceEntrySourceException e) {
                    // Search references are logged and skipped, and the loop reads on.
                    LOG.debug("Ignoring search result reference: {}", e.getSearchReference());
                } catch (final EntrySourceException e) {
                    // Each such error is logged; when reading may continue, the loop simply moves
                    // to the next entry.
                    LOG.warn("Error iterating entry source", e);
                    // Unrecoverable errors end the search with an exception, so no partial
                    // result is kept.
                    if (!e.mayContinueReading()) {
                        throw new LDAPException(ResultCode.LOCAL_ERROR, "Error iterating entry source", e);
                    }
                }
            }
        }
    }

    public interface Factory {
        LDAPGroupResolver create(LDAPConnection ldapConnection, EnterpriseUnboundLDAPConfig ldapConfig,
                                 Predicate<String> includeGroup);
    }
}
