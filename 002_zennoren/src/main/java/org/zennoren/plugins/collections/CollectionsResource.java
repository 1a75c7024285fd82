/*
 * Exposes a JAX-RS REST API for collections, which are named groups of entities identified by GRNs
 * that can be listed, created, edited, shared and deleted. Each endpoint checks permissions
 * through the inherited isPermitted and checkPermission helpers. Endpoints that change data also
 * require a valid enterprise license, then hand storage to CollectionsService and grant lookups to
 * DBGrantService and GranteeSharesService. Listing endpoints fetch one page from the service with
 * a per-collection permission predicate, empty the entity sets the caller may not list, map the
 * results to row DTOs and may re-sort them in memory on derived columns. Entity lists inside a
 * collection are built, sorted and paged entirely in memory, while bulk collection deletion goes
 * through a sequential executor built in the constructor.
 */
package org.zennoren.plugins.collections;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNDescriptor;
import org.zennoren.grn.GRNDescriptorService;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNType;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.enterprise.EnterpriseLicenseCheck;
import org.zennoren.plugins.security.shares.EnterpriseGranteeService;
import org.zennoren.plugins.security.teams.TeamGRNTypes;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.events.actions.EventProcedureGRNTypes;
import org.zennoren.plugins.views.startpage.recentActivities.RecentActivityService;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.GrantDTO;
import org.zennoren.security.UserContext;
import org.zennoren.security.rest.RestResourceWithOwnerCheck;
import org.zennoren.security.shares.CreateEntityRequest;
import org.zennoren.security.shares.EntitySharesService;
import org.zennoren.security.shares.Grantee;
import org.zennoren.security.shares.GranteeSharesService;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.DefaultFailureContextCreator;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.audit.jersey.SuccessContextCreator;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.EntityPaginationHelper;
import org.graylog2.rest.bulk.AuditParams;
import org.graylog2.rest.bulk.BulkExecutor;
import org.graylog2.rest.bulk.SequentialBulkExecutor;
import org.graylog2.rest.bulk.model.BulkOperationRequest;
import org.graylog2.rest.bulk.model.BulkOperationResponse;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import org.graylog2.rest.resources.entities.FilterOption;
import org.graylog2.rest.resources.entities.Sorting;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.graylog2.shared.rest.PublicCloudAPI;
import org.graylog2.shared.users.UserService;

/**
 * Every endpoint requires an authenticated caller, and the class-level JSON media types apply
 * unless a method overrides them. isPermitted, checkPermission, checkOwnership, getCurrentUser and
 * the userService field are not declared here, so they come from RestResourceWithOwnerCheck or its
 * ancestors.
 */
@PublicCloudAPI
@Tag(name = "Collections", description = "Manage Collections")
@Path("/collections")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class CollectionsResource extends RestResourceWithOwnerCheck {
    /**
     * Default sort for collection listings is the title column ascending. "asc" is upper-cased
     * with Locale.ROOT to "ASC" so that valueOf matches the enum constant whatever the JVM's
     * default locale is. Both getPage and getSharedPaginated return it.
     */
    public static final EntityDefaults COLLECTION_DEFAULTS =
            EntityDefaults.builder()
                    .sort(Sorting.create("title", Sorting.Direction.valueOf("asc".toUpperCase(Locale.ROOT))))
                    .build();

    /**
     * Column metadata returned by getPage. The hidden id attribute is searchable as an object id.
     * shared_with_users and shared_with_teams can be sortable only because getPage sorts them in
     * memory: they are counts computed per row, not fields passed to the service.
     */
    public static final List<EntityAttribute> COLLECTION_ATTRIBUTES =
            List.of(EntityAttribute.builder().id("id").title("id").type(SearchQueryField.Type.OBJECT_ID).hidden(true).searchable(true).build(),
                    EntityAttribute.builder().id("title").title("Title").sortable(true).searchable(true).build(),
                    EntityAttribute.builder().id("description").title("Description").sortable(true).searchable(true).build(),
                    EntityAttribute.builder().id("shared_with_users").title("Shared with Users").sortable(true).searchable(false).build(),
                    EntityAttribute.builder().id("shared_with_teams").title("Shared with Teams").sortable(true).searchable(false).build()
            );

    /**
     * Default sort for pages of entities inside a collection is the name column ascending, which
     * matches the "name" branch of the comparator in buildEntitiesPageResponse.
     */
    public static final EntityDefaults ENTITIES_DEFAULTS =
            EntityDefaults.builder()
                    .sort(Sorting.create("name", Sorting.Direction.valueOf("asc".toUpperCase(Locale.ROOT))))
                    .build();

    /**
     * Column metadata for entity pages. It is an instance field rather than a static one because
     * its type filter options are read from the injected grnRegistry.
     */
    public final List<EntityAttribute> entityAttributes;

    /**
     * Column metadata for getSharedPaginated. The manage and content columns offer one filter
     * option per Capability constant.
     */
    public final List<EntityAttribute> sharedCollectionAttributes;

    private final CollectionsService collectionService;
    private final DBGrantService grantService;
    private final RecentActivityService recentActivityService;
    private final EntitySharesService entitySharesService;

    private final GranteeSharesService granteeSharesService;
    private final EnterpriseGranteeService enterpriseGranteeService;

    private final TeamsService teamsService;
    private final EnterpriseLicenseCheck licenseCheck;
    /**
     * Parses the query parameter for all three collection listings. Free text is matched against
     * title, and only title and description are accepted as field names, as set in the
     * constructor.
     */
    private final SearchQueryParser searchQueryParserCollections;
    private final GRNRegistry grnRegistry;
    private final GRNDescriptorService grnDescriptorService;
    /**
     * Runs the collection bulkDelete one id at a time through deleteInner. Its success audit
     * context is built from each deleted collection's id and title.
     */
    private final BulkExecutor<CollectionDTO, UserContext> bulkCollectionDeleteExecutor;

    /**
     * GRN types that are never offered as entity type filter options or as candidate entities:
     * principals, grants, bookkeeping types and the collection-entities type itself. Both
     * getGRNTypesFilterOptions and getEligibleEntitiesForUser read it.
     */
    private static final Set<GRNType> excludedTypes = Set.of(GRNTypes.USER,
            GRNTypes.BUILTIN_TEAM,
            GRNTypes.FAVORITE,
            GRNTypes.GRANT,
            GRNTypes.LAST_OPENED,
            TeamGRNTypes.TEAM,
            TeamGRNTypes.TEAM_USERS,
            CollectionGRNTypes.COLLECTION_ENTITIES,
            EventProcedureGRNTypes.EVENT_PROCEDURE_STEP);

    /**
     * Stores the services, then builds the search parser, the bulk delete executor and the two
     * attribute lists. grnRegistry must be assigned before entityAttributes is built, because
     * getGRNTypesFilterOptions iterates over it. Moving the attribute lists above the field
     * assignments would make that call run against a null registry.
     */
    @Inject
    public CollectionsResource(CollectionsService collectionService,
                               DBGrantService grantService,
                               RecentActivityService recentActivityService,
                               EntitySharesService entitySharesService,
                               GranteeSharesService granteeSharesService,
                               EnterpriseGranteeService enterpriseGranteeService,
                               TeamsService teamsService,
                               EnterpriseLicenseCheck licenseCheck,
                               GRNRegistry grnRegistry,
                               GRNDescriptorService getDescriptorService,
                               AuditEventSender auditEventSender) {
        this.collectionService = collectionService;
        this.grantService = grantService;
        this.recentActivityService = recentActivityService;
        this.entitySharesService = entitySharesService;
        this.granteeSharesService = granteeSharesService;
        this.enterpriseGranteeService = enterpriseGranteeService;
        this.teamsService = teamsService;
        this.licenseCheck = licenseCheck;
        this.grnRegistry = grnRegistry;
        this.grnDescriptorService = getDescriptorService;
        final ImmutableSet<String> attributes = ImmutableSet.of("title", "description");
        this.searchQueryParserCollections = new SearchQueryParser("title", attributes);

        // On success the audit context holds only the deleted collection's id and title, taken
        // from the DTO that deleteInner returns.
        final SuccessContextCreator<CollectionDTO> successAuditLogContextCreator = (entity, entityClass) -> Map.of("response_entity",
                Map.of("collection_id", entity.id(), "title", entity.title()));

        final var failureAuditLogContextCreator = new DefaultFailureContextCreator();

        // this::deleteInner fits the executor's (id, user context) to entity function. The failure
        // creator supplies the audit context for ids that fail.
        this.bulkCollectionDeleteExecutor = new SequentialBulkExecutor<>(this::deleteInner, auditEventSender, successAuditLogContextCreator, failureAuditLogContextCreator);

        // The type column is the only filterable entity column. Its options are every registered
        // GRN type except those in excludedTypes.
        this.entityAttributes =
                List.of(EntityAttribute.builder().id("id").title("id").type(SearchQueryField.Type.OBJECT_ID).hidden(true).searchable(true).build(),
                        EntityAttribute.builder().id("name").title("Title").sortable(true).searchable(true).build(),
                        EntityAttribute.builder().id("type").title("Type").sortable(true).searchable(false).filterable(true).filterOptions(getGRNTypesFilterOptions()).build(),
                        EntityAttribute.builder().id("owners").title("Owners").sortable(false).searchable(false).build());


        // manage shows the grantee's grant on the collection itself and content shows its grant on
        // the collection's entities, both derived in createSharedCollectionListEntity.
        this.sharedCollectionAttributes =
                List.of(
                        EntityAttribute.builder().id("id").title("id").type(SearchQueryField.Type.OBJECT_ID).hidden(true).searchable(true).build(),
                        EntityAttribute.builder().id("title").title("Title").sortable(true).searchable(true).build(),
                        EntityAttribute.builder().id("description").title("Description").sortable(true).searchable(true).build(),
                        EntityAttribute.builder().id("manage").title("Manage").sortable(true).searchable(false).filterable(true).filterOptions(getCapabilityFilterOptions()).build(),
                        EntityAttribute.builder().id("content").title("Content").sortable(true).searchable(false).filterable(true).filterOptions(getCapabilityFilterOptions()).build()
                );
    }


    /**
     * Returns the collections the caller may read, paged and sorted by the service. The permission
     * predicate is passed into listPaginated rather than applied afterwards, so the filtering
     * happens inside the service's paging. Each returned collection then has its entity set
     * emptied unless the caller holds collection_entities:list on it.
     */
    @GET
    @Timed
    @Operation(summary = "List all collections")
    public PaginatedResponse<CollectionDTO> list(@Parameter(name = "page", description = "Page number to get") @QueryParam("page") @DefaultValue("1") int page,
                                                 @Parameter(name = "per_page", description = "Results per page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                 @Parameter(name = "query", description = "Query string") @QueryParam("query") @DefaultValue("") String query,
                                                 @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"title", "description"})) @DefaultValue("title") @QueryParam("sort") String sortBy,
                                                 @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order) {

        // permissions are checked while loading the collections
        final var collections = collectionService.listPaginated(
                searchQueryParserCollections.parse(query),
                page,
                perPage,
                sortBy,
                order,
                collection -> isPermitted("collections:read", collection.id()));

        // remove non-allowed entities
        final List<CollectionDTO> collectionsWithFilteredEntities = collections.stream().map(this::withReadableEntities).toList();

        // withList keeps the service's pagination metadata and swaps in the DTOs with filtered
        // entities.
        return PaginatedResponse.create("collections", collections.withList(collectionsWithFilteredEntities), query);
    }

    /**
     * Lists the collections a given user or team has been granted, with the grantee's capability
     * on the collection (manage) and on its entities (content). Access to the grantee is checked
     * first. Both grant maps are loaded once and reused by the service-side filter and by the row
     * builder. Rows are reordered here only when sorting by manage or content; other sort fields
     * keep the service order, because the comparator returns 0 and Stream.sorted is stable for
     * ordered streams.
     */
    @GET
    @Timed
    @Path("/shares/{entityId}/paginated")
    @Operation(summary = "List collections for a team or user.")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<SharedCollectionListEntity> getSharedPaginated(@Parameter(name = "entityId", required = true) @PathParam("entityId") @NotBlank String entityId,
                                                                           @Parameter(name = "entity_type", required = true, schema = @Schema(allowableValues = {"team", "user"})) @QueryParam("entity_type") @NotNull String entityType,
                                                                           @Parameter(name = "page", description = "Page number to get") @QueryParam("page") @DefaultValue("1") int page,
                                                                           @Parameter(name = "per_page", description = "Results per page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                           @Parameter(name = "query", description = "Query string") @QueryParam("query") @DefaultValue("") String query,
                                                                           @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                                           @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"title", "description", "manage", "content"})) @DefaultValue("title") @QueryParam("sort") String sortBy,
                                                                           @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order) {

        // Fails with 404, 403 or 400 before any grant lookup if the grantee does not exist, is not
        // accessible or has an unsupported type.
        final var grantee = createGranteeAndCheckPermissions(entityId, entityType);

        // Keyed by collection id, with at most one grant per collection; when there are several,
        // findGrants keeps the one with the highest priority.
        final var collectionGrants = findGrants(grantee, CollectionGRNTypes.COLLECTION);
        final var collectionEntitiesGrants = findGrants(grantee, CollectionGRNTypes.COLLECTION_ENTITIES);

        final var collections = collectionService.listPaginated(
                searchQueryParserCollections.parse(query),
                page,
                perPage,
                sortBy,
                order,
                collection -> filterSharedCollection(collection, collectionGrants, collectionEntitiesGrants, filters)
        );

        // Total, page and per-page values come unchanged from the service result; only the list
        // content is mapped and reordered.
        final var list = new PaginatedList<>(
                collections.stream()
                        .map(collection -> createSharedCollectionListEntity(collection, collectionGrants, collectionEntitiesGrants))
                        .sorted((e1, e2) -> {
                            // sort on text columns is done in memory
                            if (sortBy.equals("manage")) {
                                // Capability ids are compared without regard to case. A row with
                                // no such grant has an empty string, so it sorts before any id
                                // when ascending.
                                int comparison = e1.manage.compareToIgnoreCase(e2.manage);
                                // Negating the comparison reverses the order for descending.
                                return order == SortOrder.ASCENDING ? comparison : -comparison;
                            } else if (sortBy.equals("content")) {
                                int comparison = e1.content.compareToIgnoreCase(e2.content);
                                return order == SortOrder.ASCENDING ? comparison : -comparison;
                            }
                            // Returning 0 for title and description keeps the order that
                            // listPaginated already produced.
                            return 0;
                        })
                        .toList(), collections.pagination().total(), collections.pagination().page(), collections.pagination().perPage()
        );

        return PageListResponse.create(query, list, sortBy, order.toString(), sharedCollectionAttributes, COLLECTION_DEFAULTS);
    }

    /**
     * Builds the grantee GRN for a user or team id after checking that the caller may inspect it.
     * A user must exist and needs users:edit on its name; a team needs team:read on its id.
     * entityType must equal the user or team GRN type string exactly, so any other value,
     * including a differently cased one, gets a 400 listing the valid options.
     */
    private GRN createGranteeAndCheckPermissions(String entityId, String entityType) {
        if (GRNTypes.USER.type().equals(entityType)) {
            // The user is loaded first so that the permission check can use the user's name rather
            // than the id.
            final var user = userService.loadById(entityId);
            if (user == null) {
                throw new NotFoundException("Couldn't find user <" + entityId + ">");
            }

            if (!isPermitted("users:edit", user.getName())) {
                throw new ForbiddenException("Missing permissions to access an user with id: " + entityId);
            }

            return grnRegistry.newGRN(GRNTypes.USER, entityId);
        } else if (TeamGRNTypes.TEAM.type().equals(entityType)) {
            // The team's existence is not looked up here; only the permission is checked before
            // the GRN is built.
            if (!isPermitted("team:read", entityId)) {
                throw new ForbiddenException("Missing permissions to access a team with id: " + entityId);
            }

            return grnRegistry.newGRN(TeamGRNTypes.TEAM, entityId);
        }
        throw new BadRequestException("entity_type '%s' is invalid. Valid options are %s, %s.".formatted(entityType, TeamGRNTypes.TEAM.type(), GRNTypes.USER.type()));
    }

    /**
     * manage and content hold the capability id of the grantee's grant on the collection and on
     * its entities, or an empty string when there is none. A missing description also becomes an
     * empty string. The same builder is used for filtering and for the final rows, so filters see
     * exactly the values that are returned.
     */
    private static SharedCollectionListEntity createSharedCollectionListEntity(CollectionDTO collection, Map<String, GrantDTO> collectionGrants, Map<String, GrantDTO> collectionEntitiesGrants) {
        return new SharedCollectionListEntity(collection.id(), collection.title(), collection.description().orElse(""),
                Optional.ofNullable(collectionGrants.get(collection.id())).map(g -> g.capability().toId()).orElse(""),
                Optional.ofNullable(collectionEntitiesGrants.get(collection.id())).map(g -> g.capability().toId()).orElse(""));
    }

    /**
     * Keeps a collection only if the caller may read it and the grantee holds at least one of the
     * two grants on it. Only then is the row built and run through the filters, so collections
     * without a grant never reach the predicate. The predicate is rebuilt for each collection.
     */
    private boolean filterSharedCollection(CollectionDTO collection,
                                           Map<String, GrantDTO> collectionGrants,
                                           Map<String, GrantDTO> collectionEntitiesGrants,
                                           List<String> filters) {
        var hasAccessAndGrant = isPermitted("collections:read", collection.id()) && (collectionGrants.containsKey(collection.id()) || collectionEntitiesGrants.containsKey(collection.id()));

        if (hasAccessAndGrant) {
            return sharedCollectionPredicate(filters).test(createSharedCollectionListEntity(collection, collectionGrants, collectionEntitiesGrants));
        }

        return false;
    }

    /**
     * Turns the filter strings into one predicate over manage and content through
     * EntityPaginationHelper and ORs them together: with two filters, a row that matches either
     * one passes. A null or empty list lets every row through. reduce only ever sees a non-empty
     * stream, so orElseThrow cannot fire.
     */
    private Predicate<SharedCollectionListEntity> sharedCollectionPredicate(List<String> filters) {

        if (filters != null && !filters.isEmpty()) {
            final Map<String, Function<SharedCollectionListEntity, String>> fieldExtractors = Map.of(
                    "manage", SharedCollectionListEntity::getManage,
                    "content", SharedCollectionListEntity::getContent);

            return filters.stream()
                    .map(f -> EntityPaginationHelper.buildPredicate(f, fieldExtractors))
                    .reduce(Predicate::or)
                    .orElseThrow();
        } else {
            return val -> true;
        }
    }

    /**
     * Maps each target entity id to the grantee's grant on targets of the given GRN type. When
     * several grants hit the same entity, the merge keeps the later one only if its capability
     * priority is strictly higher, so on equal priority the first one seen stays. Example: grants
     * of priority 1 and then 3 on collection c leave the priority-3 grant.
     */
    private Map<String, GrantDTO> findGrants(GRN grantee, GRNType entityType) {

        return granteeSharesService.grantsByGrantee(grantee).stream()
                .filter(grant -> entityType.equals(grant.target().grnType()))
                .collect(Collectors.toMap(
                        grant -> grant.target().entity(),
                        Function.identity(),
                        (existingValue, newValue) -> newValue.capability().priority() > existingValue.capability().priority() ? newValue : existingValue
                ));
    }

    /**
     * Lists readable collections as rows with counts of the users and teams their entities are
     * shared with. With editable=true the service predicate also requires
     * collection_entities:edit, so only collections whose contents the caller may change are
     * returned. Entity sets are emptied as in list, then each row is built with the current user's
     * own grant left out of the counts.
     */
    @GET
    @Timed
    @Path("/paginated")
    @Operation(summary = "List collections using paginated Entity List format")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<CollectionListEntity> getPage(@Parameter(name = "page", description = "Page number to get") @QueryParam("page") @DefaultValue("1") int page,
                                                          @Parameter(name = "per_page", description = "Results per page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                          @Parameter(name = "query", description = "Query string") @QueryParam("query") @DefaultValue("") String query,
                                                          @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"title", "description", "shared_with_users", "shared_with_teams"})) @DefaultValue("title") @QueryParam("sort") String sortBy,
                                                          @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order,
                                                          @Parameter(name = "editable", description = "Returns only editable collections") @QueryParam("editable") @DefaultValue("false") boolean editable) {

        final var collections = collectionService.listPaginated(
                searchQueryParserCollections.parse(query),
                page,
                perPage,
                sortBy,
                order,
                collection -> isPermitted("collections:read", collection.id()) && (!editable || isPermitted("collection_entities:edit", collection.id())));

        final List<CollectionListEntity> entityList = collections.stream()
                .map(this::withReadableEntities) // hide the entities that the user is not allowed to see
                .map(collection -> collectionFrom(collection, grnRegistry.ofUser(Objects.requireNonNull(getCurrentUser()))))
                .sorted((e1, e2) -> {
                    // sort on shared users/teams is done in memory
                    if (sortBy.equals("shared_with_users")) {
                        // Counts are compared as numbers. For example, rows with 2 and 5 shared
                        // users sort 2 then 5 ascending and 5 then 2 descending.
                        int comparison = Long.compare(e1.sharedWithUsers, e2.sharedWithUsers);
                        return order == SortOrder.ASCENDING ? comparison : -comparison;
                    } else if (sortBy.equals("shared_with_teams")) {
                        int comparison = Long.compare(e1.sharedWithTeams, e2.sharedWithTeams);
                        return order == SortOrder.ASCENDING ? comparison : -comparison;
                    }
                    // Any other sort field keeps the service order.
                    return 0;
                }).toList();

        // Pagination metadata is copied from the service result, since each row maps to exactly
        // one loaded collection.
        final var list = new PaginatedList<>(entityList, collections.pagination().total(), collections.pagination().page(), collections.pagination().perPage());

        return PageListResponse.create(query, list, sortBy, order.toString(), COLLECTION_ATTRIBUTES, COLLECTION_DEFAULTS);
    }

    /**
     * Lists the entities stored in one collection, resolved to descriptors so the query can match
     * titles, narrowed by the filters parameter and then paged in memory. It needs
     * collections:read to load the collection and collection_entities:list to show its contents; a
     * missing collection gives 404. Results are collected into a set, so identical rows merge
     * before they are counted.
     */
    @GET
    @Timed
    @Path("/entities/paginated/{collectionId}")
    @Operation(summary = "List entities in a collection using paginated list format")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<CollectionEntitiesListEntity> getEntitiesPage(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                                                                          @Parameter(name = "page", description = "Page number to get") @QueryParam("page") @DefaultValue("1") int page,
                                                                          @Parameter(name = "per_page", description = "Results per page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                          @Parameter(name = "query", description = "Query string") @QueryParam("query") @DefaultValue("") String query,
                                                                          @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                                          @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "type"})) @DefaultValue("name") @QueryParam("sort") String sortBy,
                                                                          @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order) {

        checkPermission("collections:read", collectionId);

        final CollectionDTO collectionDTO = collectionService.get(collectionId)
                .orElseThrow(() -> new NotFoundException("Couldn't find collection with ID " + collectionId));

        // assertCollectionAccess checks for the list permission and tests existence again. That
        // permission is what gates showing the entity set.
        assertCollectionAccess("collection_entities:list", collectionId);

        final Set<GRN> entities = collectionDTO.entities();

        // Each GRN is resolved to a descriptor for its title, the query predicate and the
        // descriptor filters run on that descriptor, and the owners of each remaining entity are
        // looked up in entityFrom.
        final Set<CollectionEntitiesListEntity> filteredEntities = entities.stream()
                .map(grnDescriptorService::getDescriptor)
                .filter(EntityPaginationHelper.queryPredicate(query))
                .filter(EntityPaginationHelper.entityFiltersDescriptorPredicate(filters))
                .map(grnDescriptor -> entityFrom(grnDescriptor.grn(), grnDescriptor.title()))
                .collect(Collectors.toSet());

        return buildEntitiesPageResponse(filteredEntities, page, perPage, query, sortBy, order);
    }

    /**
     * Lists the entities the caller could add to the collection: everything from
     * getEligibleEntitiesForUser that the collection does not already contain, narrowed by
     * GRN-level filters and by the query on the descriptor. The collection's entity set first
     * passes through withReadableEntities. If the caller may not list it, that set is empty and
     * the exclusion step removes nothing.
     */
    @GET
    @Timed
    @Path("/entities/candidates/paginated/{collectionId}")
    @Operation(summary = "List all entities that can be added to the collection using paginated list format")
    @Produces(MediaType.APPLICATION_JSON)
    public PageListResponse<CollectionEntitiesListEntity> getCandidateEntitiesPage(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                                                                                   @Parameter(name = "page", description = "Page number to get") @QueryParam("page") @DefaultValue("1") int page,
                                                                                   @Parameter(name = "per_page", description = "Results per page") @QueryParam("per_page") @DefaultValue("50") int perPage,
                                                                                   @Parameter(name = "query", description = "Query string") @QueryParam("query") @DefaultValue("") String query,
                                                                                   @Parameter(name = "filters") @QueryParam("filters") List<String> filters,
                                                                                   @Parameter(name = "sort", description = "The field to sort the result on", required = true, schema = @Schema(allowableValues = {"name", "type"})) @DefaultValue("name") @QueryParam("sort") String sortBy,
                                                                                   @Parameter(name = "order", description = "The sort direction", schema = @Schema(allowableValues = {"asc", "desc"})) @DefaultValue("asc") @QueryParam("order") SortOrder order) {


        checkPermission("collections:read", collectionId);

        final CollectionDTO collectionDTO = collectionService.get(collectionId)
                .map(this::withReadableEntities)
                .orElseThrow(() -> new NotFoundException("Couldn't find collection with ID " + collectionId));

        // Eligible entities are those the caller holds OWN on, directly or through the contents of
        // an owned collection; see getEligibleEntitiesForUser.
        final ImmutableSet<GRN> entities = ImmutableSet.copyOf(getEligibleEntitiesForUser());

        final Set<CollectionEntitiesListEntity> filteredEntities = entities.stream()
                .filter(grn -> !collectionDTO.entities().contains(grn))
                .filter(EntityPaginationHelper.entityFiltersGRNPredicate(filters))
                .filter(grn -> {
                    final GRNDescriptor descriptor = grnDescriptorService.getDescriptor(grn);
                    return EntityPaginationHelper.queryPredicate(query).test(descriptor);
                })
                .map(grn -> entityFrom(grn, grnDescriptorService.getDescriptor(grn).title()))
                .collect(Collectors.toSet());

        return buildEntitiesPageResponse(filteredEntities, page, perPage, query, sortBy, order);
    }

    /**
     * Sorts the filtered rows by name or type without regard to case, then cuts out the requested
     * page. Any other sort value leaves the set's iteration order, which Collectors.toSet does not
     * specify.
     */
    private PageListResponse<CollectionEntitiesListEntity> buildEntitiesPageResponse(Set<CollectionEntitiesListEntity> filteredEntities,
                                                                                     int page,
                                                                                     int perPage,
                                                                                     String query,
                                                                                     String sortBy,
                                                                                     SortOrder order) {
        final List<CollectionEntitiesListEntity> entityList = filteredEntities.stream()
                .sorted((e1, e2) -> {
                    // sort on text columns is done in memory
                    if (sortBy.equals("name")) {
                        int comparison = e1.name.compareToIgnoreCase(e2.name);
                        return order == SortOrder.ASCENDING ? comparison : -comparison;
                    } else if (sortBy.equals("type")) {
                        int comparison = e1.type.compareToIgnoreCase(e2.type);
                        return order == SortOrder.ASCENDING ? comparison : -comparison;
                    }
                    return 0;
                }).toList();

        // Skips perPage times (page minus 1) rows, with page - 1 clamped to at least 0 and
        // computed as a long. Example: page 3 with perPage 50 skips 100 rows and returns rows 101
        // to 150, while page 0 or 1 skips nothing. The reported total is the full filtered count,
        // not the page size.
        final var list = new PaginatedList<>(entityList.stream().skip(perPage * Math.max(0L, page - 1L)).limit(perPage).toList(), filteredEntities.size(), page, perPage);

        return PageListResponse.create(query, list, sortBy, order.toString(), entityAttributes, ENTITIES_DEFAULTS);
    }

    /**
     * Reports, for each grantee, how the given entity is shared through collections the caller can
     * read. Grants on each such collection's COLLECTION_ENTITIES GRN are grouped by grantee. For
     * each grantee the strongest grant gives the capability and the collection it came from, and
     * total is the number of grants in the group.
     */
    @GET
    @Timed
    @Path("/collection_sharing/{entityGRN}")
    @Operation(summary = "Provide information on sharing via collections for the given entity")
    @Produces(MediaType.APPLICATION_JSON)
    public List<EntitySharingResponse> getCollectionSharing(@Parameter(name = "entityGRN", required = true)
                                                            @PathParam("entityGRN") @NotBlank String entityGRN) {
        // Collections the caller cannot read are dropped before any of their grants are looked up.
        final Set<CollectionDTO> collections = collectionService.getByEntityGRN(grnRegistry.parse(entityGRN)).stream()
                .filter(collection -> isPermitted("collections:read", collection.id()))
                .collect(Collectors.toSet());

        final Map<GRN, List<GrantDTO>> grantsByGrantee = new HashMap<>();
        collections.forEach(collectionDTO -> {

            final GRN grn = grnRegistry.newGRN(CollectionGRNTypes.COLLECTION_ENTITIES, collectionDTO.id());
            grantService.getForTarget(grn).forEach(grnDTO -> {
                // Appends to the grantee's list, creating it on first use. put runs every time but
                // keeps storing the same list after the first call.
                List<GrantDTO> value = grantsByGrantee.get(grnDTO.grantee());
                if (value == null) {
                    value = new ArrayList<>();
                }

                value.add(grnDTO);
                grantsByGrantee.put(grnDTO.grantee(), value);
            });
        });

        final List<EntitySharingResponse> result = new ArrayList<>();

        grantsByGrantee.forEach((grantee, grants) -> {
            String granteeName;
            // User grantees resolve to their full name and every other grantee is treated as a
            // team. Any exception, such as from a null user or an empty team Optional, falls back
            // to "Unknown" instead of failing the whole response.
            try {
                granteeName = grantee.type().equalsIgnoreCase(GRNTypes.USER.type()) ?
                        userService().loadById(grantee.entity()).getFullName() : teamsService.get(grantee.entity()).get().name();
            } catch (Exception e) {
                granteeName = "Unknown";
            }

            // These defaults could only remain if grants were empty, which does not happen,
            // because a grantee's list is created only when a grant is added to it.
            Capability capability = Capability.VIEW;
            String collectionId = null;
            String collectionName = null;
            int total = grants.size();

            // Comparator.comparing uses Capability's natural enum order, so the constant declared
            // last among the grants wins. On ties, Stream.max keeps the earlier grant in the list.
            final var maxGrant = grants.stream().max(Comparator.comparing(GrantDTO::capability));

            if (maxGrant.isPresent()) {
                capability = maxGrant.get().capability();
                // The target entity of a COLLECTION_ENTITIES GRN is the collection id. A
                // collection that no longer resolves leaves the id and name null.
                final var maxCollection = collectionService.get(maxGrant.get().target().entity());
                if (maxCollection.isPresent()) {
                    collectionId = maxCollection.get().id();
                    collectionName = maxCollection.get().title();
                }
            }

            result.add(new EntitySharingResponse(grantee, granteeName, capability, collectionId, collectionName, total));
        });

        return result;
    }

    /**
     * Returns one collection after a read check, with its entity set emptied unless the caller may
     * list it; an absent id gives 404.
     */
    @GET
    @Path("{collectionId}")
    @Timed
    @Operation(summary = "Get a collection")
    public CollectionDTO get(@Parameter(name = "collectionId")
                             @PathParam("collectionId") @NotBlank String collectionId) {
        checkPermission("collections:read", collectionId);

        return collectionService.get(collectionId)
                .map(this::withReadableEntities)
                .orElseThrow(() -> new NotFoundException("Couldn't find collection with ID " + collectionId));
    }

    /**
     * For each entity GRN, lists the readable collections that contain it. The map is keyed by the
     * entity id alone, so two GRNs with the same entity id, even of different types, make
     * toImmutableMap throw IllegalArgumentException on the duplicate key.
     */
    @POST
    @Path("/status")
    @NoAuditEvent("No data is changed.")
    @Operation(summary = "Get collection membership data for a list of entity ids")
    public Map<String, List<CollectionStatus>> getStatuses(@Parameter(name = "entity_grns", required = true)
                                                           @NotNull CollectionStatusesRequest request) {
        return request.entityGRNs().stream()
                .collect(ImmutableMap.toImmutableMap(GRN::entity, entityGRN ->
                        collectionService.getByEntityGRN(entityGRN).stream()
                                .filter(collection -> isPermitted("collections:read", collection.id()))
                                .map(collection -> new CollectionStatus(collection.id(), collection.title()))
                                .toList()
                ));
    }

    /**
     * Request body for getStatuses, holding the GRNs to look up.
     */
    public record CollectionStatusesRequest(List<GRN> entityGRNs) {
    }

    /**
     * One membership entry in the getStatuses result: the collection's id and title.
     */
    public record CollectionStatus(String id, String title) {
    }

    /**
     * Creates a collection after a license check and an ownership check on every initial entity,
     * then records a recent-activity entry and applies an optional share request. The share
     * request may not select collections, because a collection cannot be placed inside another
     * collection.
     */
    @POST
    @Timed
    @Operation(summary = "Create a new collection")
    @AuditEvent(type = "security:collection:create")
    @RequiresPermissions("collections:create")
    public CollectionDTO create(@Parameter(name = "request") @Valid CreateEntityRequest<CollectionDTO> request,
                                @Context UserContext userContext) {
        checkLicense();

        // check ownership on all entities. Otherwise, we can't add the entity
        request.entity().entities().forEach(this::checkOwnership);

        // The current user is passed to insert and must be non-null; the id of the returned DTO is
        // used for everything that follows.
        final CollectionDTO collection = collectionService.insert(request.entity(), Objects.requireNonNull(getCurrentUser()));

        // Recorded under the COLLECTION GRN type for the acting user from the request context.
        recentActivityService.create(collection.id(), CollectionGRNTypes.COLLECTION, userContext.getUser());

        // set the share request if there is any
        request.shareRequest().ifPresent(shareRequest -> {
            if (shareRequest.selectedCollections().isPresent()) {
                throw new BadRequestException("Cannot add a collection to another collection.");
            }

            // Shares are applied to the COLLECTION GRN of the new id, which exists only after
            // insert.
            entitySharesService.updateEntityShares(CollectionGRNTypes.COLLECTION, collection.id(), shareRequest, userContext.getUser());
        });

        return collection;
    }

    /**
     * Updates a collection from a CollectionUpdateRequest. The collection must exist and the
     * caller needs collections:edit. An IllegalArgumentException from the service becomes a 400
     * carrying its message, while the database NotFoundException in the signature propagates
     * unchanged.
     */
    @PUT
    @Path("{collectionId}")
    @Timed
    @Operation(summary = "Update a collection")
    @AuditEvent(type = "security:collection:update")
    public CollectionDTO update(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                                @Parameter(name = "collection") @Valid CollectionUpdateRequest updateRequest) throws org.graylog2.database.NotFoundException {
        checkLicense();

        assertCollectionAccess("collections:edit", collectionId);

        try {
            return collectionService.update(collectionId, updateRequest, Objects.requireNonNull(getCurrentUser()));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Adds and removes entities in one call and needs read access plus collection_entities:edit on
     * the collection. Added entities may not be collections and must be owned by the caller;
     * removed entities get no ownership check. The bulk add and remove endpoints also go through
     * here and depend on these checks.
     */
    @PUT
    @Path("{collectionId}/entities")
    @Timed
    @Operation(summary = "Update collection entities")
    @AuditEvent(type = "security:collection:update_entities")
    public CollectionDTO updateEntities(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                                        @Parameter(name = "update request") CollectionEntitiesUpdateRequest request) {
        checkLicense();

        assertCollectionAccess("collections:read", collectionId);
        checkPermission("collection_entities:edit", collectionId);

        // Type strings are compared, so any GRN of the collection type is rejected before the
        // ownership checks run.
        if (request.addedEntities().stream().anyMatch(grn -> grn.type().equals(CollectionGRNTypes.COLLECTION.type()))) {
            throw new BadRequestException("Cannot add a collection to another collection.");
        }

        // check ownership on all entities that gets added. Otherwise, we can't add the entity
        request.addedEntities().forEach(this::checkOwnership);

        return collectionService.updateEntities(collectionId, request.addedEntities(), request.removedEntities());
    }

    /**
     * Adds one entity to, or removes it from, several collections. All permission and existence
     * checks run for every listed collection before any change, so one forbidden or missing
     * collection ends the request with nothing modified. Ownership of the entity is required only
     * when adding. Each collection is then updated with its own service call, additions first.
     */
    @PUT
    @Path("{entityGRN}/collections")
    @Timed
    @Operation(summary = "Add/remove an entity in multiple collections")
    @AuditEvent(type = "security:collection:update_entities")
    public void updateCollections(@Parameter(name = "entityGRN", required = true) @PathParam("entityGRN") @NotNull String entityGRNstring,
                                  @Parameter(name = "request", required = true) EntityUpdateRequest request) {
        checkLicense();

        final GRN entityGRN = grnRegistry.parse(entityGRNstring);

        // check ownership on all entities that gets added. Otherwise, we can't add the entity
        if (!request.addTo().isEmpty()) {
            checkOwnership(entityGRN);
        }

        // check permissions on all collections
        Stream.concat(request.addTo().stream(), request.removeFrom().stream()).forEach(collectionId -> {
            assertCollectionAccess("collections:read", collectionId);
            checkPermission("collection_entities:edit", collectionId);
        });

        request.addTo().forEach(collectionId -> collectionService.updateEntities(collectionId, Set.of(entityGRN), Set.of()));
        request.removeFrom().forEach(collectionId -> collectionService.updateEntities(collectionId, Set.of(), Set.of(entityGRN)));
    }

    /**
     * Both sets are required. A collection id that appears in both gets the entity added and then
     * removed, because the addTo loop runs first.
     */
    public record EntityUpdateRequest(@JsonProperty("add_to") @NotNull Set<String> addTo,
                                      @JsonProperty("remove_from") @NotNull Set<String> removeFrom) {
    }

    /**
     * Deletes a single collection after checking the license, the delete permission and existence.
     * Auditing comes from the method annotation, unlike the collection bulkDelete.
     */
    @DELETE
    @Path("{collectionId}")
    @Timed
    @Operation(summary = "Delete a collection")
    @AuditEvent(type = "security:collection:delete")
    public void delete(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId) {
        checkLicense();

        assertCollectionAccess("collections:delete", collectionId);
        collectionService.delete(collectionId);
    }

    /**
     * Per-item step for the bulk delete executor. The collection is loaded before deletion so that
     * its id and title can fill the success audit context. The userContext argument is not used,
     * and the NotFoundException thrown here goes to the executor for that id.
     */
    private CollectionDTO deleteInner(String collectionId, UserContext userContext) throws NotFoundException {
        assertCollectionAccess("collections:delete", collectionId);

        final var collectionDTO = collectionService.get(collectionId);
        if (collectionDTO.isEmpty()) {
            throw new NotFoundException("Couldn't find collection with ID " + collectionId);
        }

        collectionService.delete(collectionId);

        return collectionDTO.get();
    }

    /**
     * Deletes several collections by id through the sequential executor, which calls deleteInner
     * for each one and is given the security:collection:delete audit type. The license is checked
     * once for the whole batch before any item runs.
     */
    @POST
    @Path("/bulk_delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    @Operation(summary = "Delete a set of collections")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successfully deleted collections",
                    content = @Content(schema = @Schema(implementation = BulkOperationResponse.class))),
    })
    @NoAuditEvent("Audit events triggered manually")
    public Response bulkDelete(@Parameter(name = "Collections to remove", required = true) BulkOperationRequest bulkOperationRequest,
                               @Context UserContext userContext) {
        checkLicense();

        final BulkOperationResponse response = bulkCollectionDeleteExecutor.executeBulkOperation(bulkOperationRequest,
                userContext,
                new AuditParams("security:collection:delete", "collectionId", CollectionDTO.class));

        return Response.status(Response.Status.OK).entity(response).build();
    }

    /**
     * Removes entities from one collection. The ids are parsed as GRN strings and wrapped into a
     * removal-only update that goes through updateEntities, so the license and permission checks
     * apply. It overloads the collection bulkDelete, and JAX-RS tells them apart by path.
     */
    @POST
    @Path("/entities/bulk_delete/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    @Operation(summary = "Delete a set of entities from a collection")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successfully deleted entities from collection",
                    content = @Content(schema = @Schema(implementation = BulkOperationResponse.class))),
    })
    @AuditEvent(type = "security:collection:update_entities")
    public Response bulkDelete(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                               @Parameter(name = "Entities to remove", required = true) BulkOperationRequest bulkOperationRequest) {
        final Set<GRN> entityGRNs = bulkOperationRequest.entityIds().stream().map(grnRegistry::parse).collect(Collectors.toSet());
        final var updateRequest = CollectionEntitiesUpdateRequest.create(Set.of(), entityGRNs);

        return bulkUpdateEntities(collectionId, updateRequest);
    }

    /**
     * Follows the same flow as the entity bulk delete, but as an addition, so updateEntities also
     * enforces the ban on collection-type entities and ownership of each added entity.
     */
    @POST
    @Path("/entities/bulk_add/{collectionId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Timed
    @Operation(summary = "Add a set of entities to a collection")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "Successfully added entities to collection",
                    content = @Content(schema = @Schema(implementation = BulkOperationResponse.class))),
    })
    @AuditEvent(type = "security:collection:update_entities")
    public Response bulkAdd(@Parameter(name = "collectionId") @PathParam("collectionId") @NotBlank String collectionId,
                            @Parameter(name = "Entities to add", required = true) BulkOperationRequest bulkOperationRequest) {
        final Set<GRN> entityGRNs = bulkOperationRequest.entityIds().stream().map(grnRegistry::parse).collect(Collectors.toSet());
        final var updateRequest = CollectionEntitiesUpdateRequest.create(entityGRNs, Set.of());

        return bulkUpdateEntities(collectionId, updateRequest);
    }

    /**
     * Applies the whole update in one call and reports every requested entity as processed; an
     * exception from updateEntities propagates instead of being recorded per item. Example: 3
     * added GRNs and none removed give a total of 3 with empty failure and error lists.
     */
    private Response bulkUpdateEntities(String collectionId, CollectionEntitiesUpdateRequest updateRequest) {
        updateEntities(collectionId, updateRequest);
        final int totalProcessedEntities = updateRequest.addedEntities().size() + updateRequest.removedEntities().size();
        final BulkOperationResponse response = new BulkOperationResponse(totalProcessedEntities, List.of(), List.of());

        final Response.Status status = response.failures().isEmpty() && response.errors().isEmpty() ? Response.Status.OK : Response.Status.BAD_REQUEST;
        return Response.status(status).entity(response).build();
    }

    /**
     * Returns the collection unchanged when the caller may list its entities; otherwise returns a
     * copy with an empty entity set, so the title and other fields stay visible while the contents
     * are hidden.
     */
    private CollectionDTO withReadableEntities(CollectionDTO collection) {
        if (isPermitted("collection_entities:list", collection.id())) {
            return collection;
        }

        return collection.toBuilder().entities(Set.of()).build();
    }

    /**
     * Counts the grants on the collection's COLLECTION_ENTITIES GRN and splits them into user and
     * team grantees. Grantees of any other type are counted in neither number.
     */
    private CollectionListEntity collectionFrom(CollectionDTO collection, GRN grnUser) {
        // the grant of the current user is excluded from the counts
        final List<GrantDTO> activeGrants = grantService.getForTargetExcludingGrantee(grnRegistry.newGRN(CollectionGRNTypes.COLLECTION_ENTITIES, collection.id()), grnUser);

        return new CollectionListEntity(collection.id(),
                collection.title(),
                collection.description().orElse(""),
                activeGrants.stream().filter(grant -> grant.grantee().grnType() == GRNTypes.USER).count(),
                activeGrants.stream().filter(grant -> grant.grantee().grnType() == TeamGRNTypes.TEAM).count());
    }

    /**
     * Builds an entity row from its GRN and title, flattening the owners from getTargetOwners into
     * one set. It runs once per row, so each row costs one owner lookup.
     */
    private CollectionEntitiesListEntity entityFrom(GRN entityGRN, String title) {

        final Set<Grantee> owners = granteeSharesService.getTargetOwners(Set.of(entityGRN)).values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        return new CollectionEntitiesListEntity(entityGRN.entity(), title, entityGRN.type(), owners);
    }

    /**
     * Checks the permission first, then turns a missing collection into a 404. Callers that also
     * need the DTO load it again themselves.
     */
    private void assertCollectionAccess(String permission, String collectionId) {
        checkPermission(permission, collectionId);

        if (collectionService.get(collectionId).isEmpty()) {
            throw new NotFoundException("Couldn't find collection with ID " + collectionId);
        }
    }

    /**
     * Response row of getCollectionSharing. collectionId and collectionName stay null when the
     * strongest grant's collection no longer resolves.
     */
    public record EntitySharingResponse(@JsonProperty("grantee") GRN grantee,
                                        @JsonProperty("granteeName") String granteeName,
                                        @JsonProperty("capability") Capability capability,
                                        @JsonProperty("collection_id") String collectionId,
                                        @JsonProperty("collection_name") String collectionName,
                                        @JsonProperty("collection_total") int total) {
    }

    /**
     * Guards every endpoint that changes data, either directly or through updateEntities. Without
     * a valid enterprise license the request ends with HTTP 402 Payment Required.
     */
    private void checkLicense() {
        if (!licenseCheck.isValid()) {
            throw new ClientErrorException("No valid enterprise license found.", Response.Status.PAYMENT_REQUIRED);
        }
    }

    /**
     * Lists every registered GRN type outside excludedTypes as a filter option. Its value is the
     * raw type id, and its label replaces underscores with spaces and lower-cases, so an id A_B
     * gets the label "a b". Runs once, from the constructor.
     */
    private Set<FilterOption> getGRNTypesFilterOptions() {
        final ImmutableSet.Builder<FilterOption> builder = ImmutableSet.builder();
        grnRegistry.forEach(grnType -> {
            if (!excludedTypes.contains(grnType)) {
                builder.add(FilterOption.create(grnType.type(), grnType.type().replace("_", " ").toLowerCase(Locale.ROOT)));
            }
        });

        return builder.build();
    }

    /**
     * Collects the GRNs that getForGranteesOrGlobalWithCapability returns with OWN for the current
     * user's grantee aliases. An owned COLLECTION_ENTITIES grant contributes every entity of that
     * collection, an owned COLLECTION grant contributes nothing, so collections are never
     * candidates, and any other target is added as itself. Excluded types are removed at the end,
     * which also catches them when they come from a collection's contents.
     */
    private Set<GRN> getEligibleEntitiesForUser() {
        final Set<GRN> granteeAliases = enterpriseGranteeService.getGranteeAliases(grnRegistry.ofUser(Objects.requireNonNull(getCurrentUser())));
        final ImmutableSet<GrantDTO> grants = grantService.getForGranteesOrGlobalWithCapability(granteeAliases, Capability.OWN);
        final ImmutableSet.Builder<GRN> builder = ImmutableSet.builder();

        grants.forEach(grant -> {
            if (grant.target().grnType() == CollectionGRNTypes.COLLECTION_ENTITIES) {
                // A collection that no longer exists contributes nothing.
                collectionService.get(grant.target().entity()).ifPresent(collection -> {
                    builder.addAll(collection.entities());
                });
            } else if (grant.target().grnType() != CollectionGRNTypes.COLLECTION) {
                builder.add(grant.target());
            }
        });

        return builder.build().stream()
                .filter(grn -> !excludedTypes.contains(grn.grnType()))
                .collect(Collectors.toSet());
    }

    /**
     * One option per Capability constant, with its id used as both value and label.
     */
    private Set<FilterOption> getCapabilityFilterOptions() {
        return Arrays.stream(Capability.values())
                .map(capability -> FilterOption.create(capability.toId(), capability.toId()))
                .collect(Collectors.toSet());
    }

    /**
     * Package-private accessor for the userService field, which is not declared in this class.
     * getCollectionSharing goes through this accessor, while createGranteeAndCheckPermissions
     * reads the field directly.
     */
    UserService userService() {
        return userService;
    }
}
