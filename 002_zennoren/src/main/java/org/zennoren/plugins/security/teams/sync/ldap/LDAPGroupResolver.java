/*
 * Resolves LDAP group membership in both directions: which included groups a user belongs to,
 * directly or through nested groups, and which users a group contains. Two searches over the
 * configured group base run lazily and are cached per instance. One builds a map of included
 * groups keyed by lowercased DN. The other builds a directed graph from each group DN to its
 * member values, stored as DN or uid nodes. Lookups walk this graph, backward from a user's nodes
 * to find groups or forward from a group to find members, which are then fetched from the user
 * base. Every search goes through doSearch on the one shared connection.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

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

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.zennoren.security.authservice.ldap.LDAPEntry;
import org.zennoren.security.authservice.ldap.LDAPUser;
import org.zennoren.security.authservice.ldap.UnboundLDAPConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LDAPGroupResolver implements GroupMembershipResolver {
    private static final Logger LOG = LoggerFactory.getLogger(LDAPGroupResolver.class);
    /**
     * Attributes whose values are full member DNs, so their members become DN nodes that can match
     * user DNs or other group DNs.
     */
    private static final ImmutableSet<String> DN_MEMBER_ATTRIBUTES = ImmutableSet.of("member", "uniqueMember");
    /**
     * memberUid holds bare uid values, so its members become UID nodes matched against a user's
     * uid attribute.
     */
    private static final ImmutableSet<String> UID_MEMBER_ATTRIBUTES = ImmutableSet.of("memberUid");

    /**
     * Iteration order is member, uniqueMember, then memberUid, and findMemberAttribute relies on
     * this order to decide which attribute of a group is used.
     */
    private static final Set<String> GROUP_MEMBER_ATTRIBUTES = Sets.union(DN_MEMBER_ATTRIBUTES, UID_MEMBER_ATTRIBUTES);

    private final EnterpriseUnboundLDAPConnector ldapConnector;
    private final LDAPConnection ldapConnection;

    private final EnterpriseUnboundLDAPConfig ldapConfig;

    private final Predicate<String> includeGroup;

    /**
     * Filled on first use and never reset, so one instance keeps answering from the directory
     * state seen at that first search.
     */
    private ImmutableMap<String, LDAPGroup> cachedGroups;
    private ImmutableGraph<GraphNode> cachedGraph;

    public interface Factory {
        LDAPGroupResolver create(LDAPConnection ldapConnection,
                                 EnterpriseUnboundLDAPConfig ldapConfig,
                                 Predicate<String> includeGroup);
    }

    /**
     * Keeps a DN and a uid with the same text as distinct graph nodes, because the record's
     * equality includes the type.
     */
    private enum ValueType {
        DN, UID
    }

    private record GraphNode(ValueType type, String value) {
        GraphNode {
            // We use lowercase DNs to build the graph, so we need to do the same here to find group and member
            // mapping correctly.
            value = Objects.requireNonNull(value, "value cannot be null").toLowerCase(Locale.US);
        }
    }

    @Inject
    public LDAPGroupResolver(EnterpriseUnboundLDAPConnector connector,
                             @Assisted LDAPConnection ldapConnection,
                             @Assisted EnterpriseUnboundLDAPConfig ldapConfig,
                             @Assisted Predicate<String> includeGroup) {
        this.ldapConnector = connector;
        this.ldapConnection = ldapConnection;
        this.ldapConfig = ldapConfig;
        this.includeGroup = includeGroup;
    }

    /**
     * Graph edges point from group to member, so the transposed graph walks from the user's nodes
     * up through every group containing them, including groups nested in other groups. Traversal
     * passes through excluded groups too, so an included parent of an excluded group is still
     * found. Only DN nodes present in the included-group map are returned.
     */
    @Override
    public ImmutableSet<LDAPGroup> findGroupsForMember(LDAPUser user) throws LDAPException {
        final ImmutableMap<String, LDAPGroup> groups = groupsById();
        final ImmutableGraph<GraphNode> graph = groupGraph();
        final Set<GraphNode> memberNodes = buildMemberNodes(user);
        // A traversal can only start from nodes already in the graph; matching uses record
        // equality on type and lowercased value.
        final Sets.SetView<GraphNode> startNodes = Sets.intersection(memberNodes, graph.nodes());

        if (startNodes.isEmpty()) {
            return ImmutableSet.of();
        }

        // Example: group A lists group B's DN as a member and B lists user U, giving edges A→B→U;
        // transposed this is U→B→A, so starting at U visits U, B and A and returns both groups if
        // included.
        final Traverser<GraphNode> traverser = Traverser.forGraph(Graphs.transpose(graph));

        return StreamSupport.stream(traverser.depthFirstPreOrder(startNodes).spliterator(), false)
                .filter(node -> node.type == ValueType.DN)
                .map(GraphNode::value)
                .filter(groups::containsKey)
                .map(groups::get)
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * A user can be referenced by DN (member, uniqueMember) or by uid (memberUid); a missing or
     * blank uid leaves only the DN node.
     */
    private Set<GraphNode> buildMemberNodes(LDAPUser user) {
        final ImmutableSet.Builder<GraphNode> memberNodes = ImmutableSet.builder();
        memberNodes.add(new GraphNode(ValueType.DN, user.dn()));
        user.entry().firstAttributeValue("uid")
                .filter(s -> !s.isBlank())
                .ifPresent(uid -> memberNodes.add(new GraphNode(ValueType.UID, uid)));
        return memberNodes.build();
    }

    /**
     * Walks forward from the group through nested groups. Nodes that are included groups are
     * dropped, and every other node, including DNs of excluded groups, is treated as a possible
     * user reference.
     */
    public ImmutableSet<LDAPUser> findMembersOfGroup(String groupDn) throws LDAPException {
        final GraphNode groupNode = new GraphNode(ValueType.DN, groupDn);
        final ImmutableMap<String, LDAPGroup> groups = groupsById();
        final ImmutableGraph<GraphNode> graph = groupGraph();

        // An unknown group, or one that has no member attribute and is not listed by another
        // group, yields an empty set without a user search.
        if (!graph.nodes().contains(groupNode)) {
            return ImmutableSet.of();
        }

        final Traverser<GraphNode> traverser = Traverser.forGraph(graph);

        final ImmutableSet<GraphNode> memberNodes = StreamSupport.stream(traverser.depthFirstPreOrder(groupNode).spliterator(), false)
                .filter(node -> {
                    if (node.type() != ValueType.DN) {
                        return true;
                    }
                    return !groups.containsKey(node.value());
                })
                .collect(ImmutableSet.toImmutableSet());

        return getMembers(memberNodes);
    }

    /**
     * Requests only the attributes needed to build a user; the HashSet drops duplicates when
     * configured attributes coincide.
     */
    private SearchRequest newMemberSearchRequest(UnboundLDAPConfig searchConfig,
                                                 ImmutableSet<Filter> filters) throws LDAPException {
        final Set<String> attributes = new HashSet<>(searchConfig.emailAttributes());
        attributes.add(ldapConfig.userUniqueIdAttribute());
        attributes.add(ldapConfig.userNameAttribute());
        attributes.add(ldapConfig.userFullNameAttribute());
        attributes.add("objectClass");
        return new SearchRequest(ldapConfig.userSearchBase(),
                SearchScope.SUB,
                Filter.createORFilter(filters),
                attributes.toArray(new String[0]));
    }

    /**
     * With no extra attributes, only the group unique id, name and description are fetched, which
     * is enough to build LDAPGroup objects.
     */
    private SearchRequest newGroupSearchRequest() throws LDAPException {
        return newGroupSearchRequest(ImmutableSet.of());
    }

    /**
     * Extra attributes such as the member attributes are placed before the group unique id, name
     * and description attributes.
     */
    private SearchRequest newGroupSearchRequest(Set<String> attributes) throws LDAPException {
        return new SearchRequest(ldapConfig.groupSearchBase(),
                SearchScope.SUB,
                ldapConfig.groupSearchPattern(),
                ArrayUtils.addAll(attributes.toArray(new String[0]),
                        ldapConfig.groupUniqueIdAttribute(),
                        ldapConfig.groupNameAttribute(),
                        "description"));
    }

    /**
     * Each node becomes one filter, a DN filter from the connector or an equality filter on uid.
     * All filters are ORed into a single search under the user base. Members outside that base or
     * matching no entry are simply absent from the result.
     */
    private ImmutableSet<LDAPUser> getMembers(Set<GraphNode> memberNodes) throws LDAPException {
        final UnboundLDAPConfig searchConfig = ldapConfig.toUnboundLDAPConfig();
        final ImmutableSet.Builder<LDAPUser> userBuilder = ImmutableSet.builder();
        final ImmutableSet<Filter> filters = memberNodes.stream()
                .map(node -> {
                    return switch (node.type()) {
                        case DN -> ldapConnector.getDNFilter(node.value());
                        case UID -> Filter.createEqualityFilter("uid", node.value());
                    };
                })
                .collect(ImmutableSet.toImmutableSet());

        doSearch(newMemberSearchRequest(searchConfig, filters), entry -> {
            userBuilder.add(ldapConnector.createLDAPUser(searchConfig, entry));
        });

        return userBuilder.build();
    }

    /**
     * Cached after the first successful search; a failed search leaves the cache null, so the next
     * call retries.
     */
    private ImmutableMap<String, LDAPGroup> groupsById() throws LDAPException {
        if (cachedGroups == null) {
            cachedGroups = findGroups();
        }

        return cachedGroups;
    }

    private ImmutableGraph<GraphNode> groupGraph() throws LDAPException {
        if (cachedGraph == null) {
            cachedGraph = buildGroupMembershipGraph();
        }

        return cachedGraph;
    }

    /**
     * A group is kept only if includeGroup accepts its base64 unique id; the key is the lowercased
     * DN so it lines up with GraphNode values.
     */
    private ImmutableMap<String, LDAPGroup> findGroups() throws LDAPException {
        final SearchRequest searchRequest = newGroupSearchRequest();

        final ImmutableMap.Builder<String, LDAPGroup> mapBuilder = ImmutableMap.builder();

        doSearch(searchRequest, entry -> {
            final LDAPEntry ldapEntry = ldapConnector.createLDAPEntry(entry, ldapConfig.groupUniqueIdAttribute());

            if (includeGroup.test(ldapEntry.base64UniqueId())) {
                mapBuilder.put(ldapEntry.dn().toLowerCase(Locale.US), ldapConnector.createLDAPGroup(ldapConfig, ldapEntry));
            }
        });
        return mapBuilder.build();
    }

    /**
     * Returns the first attribute present in the order member, uniqueMember, memberUid, or null if
     * none. A group carrying several member attributes contributes only the values of the first.
     */
    private Attribute findMemberAttribute(Entry entry) {
        return GROUP_MEMBER_ATTRIBUTES.stream()
                .map(entry::getAttribute)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Each group entry adds an edge from its DN node to each member value; nesting arises when a
     * member value equals another group's DN. Groups without a member attribute add no edges and
     * appear only if another group lists them.
     */
    private ImmutableGraph<GraphNode> buildGroupMembershipGraph() throws LDAPException {
        final MutableGraph<GraphNode> graph = GraphBuilder.directed().build();
        final SearchRequest searchRequest = newGroupSearchRequest(GROUP_MEMBER_ATTRIBUTES);

        doSearch(searchRequest, entry -> {
            final Attribute member = findMemberAttribute(entry);

            if (member == null) {
                LOG.debug("No member attribute for: {}", entry.getDN());
                return;
            }
            // All values of the chosen attribute share one type, so a memberUid group never yields
            // DN nodes.
            final ValueType valueType = UID_MEMBER_ATTRIBUTES.contains(member.getName()) ? ValueType.UID : ValueType.DN;

            final GraphNode groupNode = new GraphNode(ValueType.DN, entry.getDN());

            for (String value : member.getValues()) {
                final GraphNode memberNode = new GraphNode(valueType, value);
                graph.addNode(memberNode);
                graph.putEdge(groupNode, memberNode);
            }
        });

        // Snapshot of the graph so the cached version cannot change after it is built.
        return ImmutableGraph.copyOf(graph);
    }

    private void doSearch(SearchRequest request, Consumer<Entry> consumer) throws LDAPException {
        // The server time limit is five minutes and the client response timeout six, so the
        // server-side limit would normally end a slow search first.
        request.setTimeLimitSeconds(Ints.saturatedCast(TimeUnit.MINUTES.toSeconds(5)));
        request.setFollowReferrals(true);
        request.setResponseTimeoutMillis(TimeUnit.MINUTES.toMillis(6));
        // false keeps the shared connection open when the source closes; 500 bounds the queue of
        // buffered results.
        try (final LDAPEntrySource entrySource = new LDAPEntrySource(ldapConnection, request, false, 500)) {
            // Ends when nextEntry returns null, on an unrecoverable entry source error, or when
            // the consumer throws.
            while (true) {
                try {
                    final Entry entry = entrySource.nextEntry();
                    if (entry == null) {
                        return;
                    }
                    consumer.accept(entry);
                } catch (SearchResultReferenceEntrySourceException e) {
                    // Referrals returned as search references are skipped, and reading continues
                    // with the next result.
                    LOG.debug("Ignoring search result reference: {}", e.getSearchReference());
                } catch (EntrySourceException e) {
                    LOG.warn("Error iterating entry source", e);
                    // An unrecoverable error ends the search with an exception, so no partial
                    // result is kept.
                    if (!e.mayContinueReading()) {
                        throw new LDAPException(ResultCode.LOCAL_ERROR, "Error iterating entry source", e);
                    }
                }
            }
        }
    }
}
