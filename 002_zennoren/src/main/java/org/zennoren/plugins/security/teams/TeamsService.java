/*
 * Stores teams in the MongoDB "teams" collection and keeps two other records in step with them:
 * entity registration through EntityRegistrar, and grants held by a team through DBGrantService.
 * Typed TeamDTO reads and writes go through the mapped collection, its MongoUtils and its
 * pagination helper. One lookup instead reads raw Documents from the same collection so it can
 * project a single field. Synced teams are identified by type SYNCED, auth_service_id and
 * auth_service_uid, and a compound index covers that lookup. A new team is registered only after
 * its save, and grants are cleared only after the team documents are deleted.
 */
package org.zennoren.plugins.security.teams;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;

public class TeamsService {

    public static final String COLLECTION_NAME = "teams";

    private final MongoCollection<TeamDTO> collection;
    /**
     * Untyped view of the same collection, used where only a projected field is read and no full
     * TeamDTO has to be built.
     */
    private final com.mongodb.client.MongoCollection<Document> rawCollection;
    private final DBGrantService dbGrantService;
    private final GRNRegistry grnRegistry;

    private final MongoUtils<TeamDTO> mongoUtils;
    private final MongoPaginationHelper<TeamDTO> paginationHelper;

    private final EntityRegistrar entityRegistrar;

    @Inject
    public TeamsService(MongoCollections mongoCollections, DBGrantService dbGrantService, GRNRegistry grnRegistry, EntityRegistrar entityRegistrar) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamDTO.class);
        this.rawCollection = mongoCollections.nonEntityCollection(COLLECTION_NAME, Document.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.dbGrantService = dbGrantService;
        this.grnRegistry = grnRegistry;
        this.entityRegistrar = entityRegistrar;

        // These indexes are requested each time the service is constructed; MongoDB leaves an
        // index that already exists with the same options unchanged. The unique (name,
        // auth_service_id) index blocks two teams with one name under the same auth service.
        // Because MongoDB indexes a missing field as null, teams without an auth service ID also
        // share a single namespace for names.
        collection.createIndexes(List.of(
                new IndexModel(Indexes.ascending("name")),
                new IndexModel(Indexes.ascending("type")),
                new IndexModel(Indexes.ascending("auth_service_id")),
                new IndexModel(Indexes.ascending("name", "auth_service_id"), new IndexOptions().unique(true)),
                // Used to look up synced teams
                new IndexModel(Indexes.ascending("type", "auth_service_id", "auth_service_uid"))
        ));
    }

    public long count() {
        return collection.countDocuments();
    }


    /**
     * Accepts only a team without an ID, so it cannot overwrite a stored one. The save assigns the
     * ID, and registration must follow it because registerNewEntity needs that ID together with
     * the inserting user.
     */
    public TeamDTO createTeam(TeamDTO newTeam,
                              User insertingUser) {
        if (newTeam.id() != null) {
            throw new IllegalArgumentException("Trying to recreate existing team");
        }

        final TeamDTO save = mongoUtils.save(newTeam);
        entityRegistrar.registerNewEntity(save.id(), insertingUser, TeamGRNTypes.TEAM);
        return save;
    }

    /**
     * Creates or updates the team.
     * <p>
     * When updating an existing team, its type, auth service ID and auth service UID are kept from the stored team.
     *
     * @param team the team object
     * @return the saved team
     */
    public TeamDTO createOrUpdate(TeamDTO team) {
        // A team whose ID matches no stored team falls through and is saved exactly as given,
        // keeping its own type and auth service fields.
        if (team.id() != null) {
            final Optional<TeamDTO> optionalExistingTeam = get(team.id());
            if (optionalExistingTeam.isPresent()) {
                final TeamDTO existingTeam = optionalExistingTeam.get();
                // make sure to keep immutable fields the same
                return mongoUtils.save(team.toBuilder()
                        .type(existingTeam.type())
                        .authServiceId(existingTeam.authServiceId().orElse(null))
                        .authServiceUid(existingTeam.authServiceUid().orElse(null))
                        .build());
            }
        }
        return mongoUtils.save(team);
    }

    public Optional<TeamDTO> get(String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Filters.all with a single value matches every team whose users array contains userId.
     */
    public Set<TeamDTO> getForUser(String userId) {
        return collection.find(Filters.all("users", userId)).into(new HashSet<>());
    }

    /**
     * Counts instead of loading the document. The result is true only when a team with this ID
     * exists and lists the user, so an unknown team ID gives false rather than an error.
     */
    public boolean isMember(String teamId, String userId) {
        return collection.countDocuments(Filters.and(
                MongoUtils.idEq(teamId),
                Filters.all("users", userId))
        ) > 0;
    }

    /**
     * The search query, sort and page size go to MongoDB. The permission predicate is then checked
     * in the helper against each returned team's ID, so the query itself carries no permission
     * logic.
     */
    public PaginatedList<TeamDTO> findPaginated(Predicate<String> checkTeamPermissionPredicate,
                                                SearchQuery searchQuery,
                                                int page,
                                                int perPage,
                                                String sortField,
                                                SortOrder order) {
        return paginationHelper
                .filter(searchQuery.toBson())
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .page(page, team -> checkTeamPermissionPredicate.test(team.id()));

    }

    /**
     * Restricts the query itself to teams whose users array holds userId, and applies no further
     * predicate.
     */
    public PaginatedList<TeamDTO> findPaginatedForUser(SearchQuery searchQuery,
                                                       int page,
                                                       int perPage,
                                                       String sortField,
                                                       SortOrder order,
                                                       String userId) {
        return paginationHelper
                .filter(Filters.and(searchQuery.toBson(), Filters.all("users", userId)))
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .page(page);
    }

    /**
     * Restricts by role in the query (the roles array must contain roleId), then applies the
     * caller's TeamDTO predicate in the helper.
     */
    public PaginatedList<TeamDTO> findPaginatedForRole(SearchQuery searchQuery,
                                                       Predicate<TeamDTO> filter,
                                                       int page,
                                                       int perPage,
                                                       String sortField,
                                                       SortOrder order,
                                                       String roleId) {
        return paginationHelper
                .filter(Filters.and(searchQuery.toBson(), Filters.all("roles", roleId)))
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .page(page, filter);
    }

    /**
     * Only SYNCED teams of the given auth service are paged. The search query is ANDed in, so it
     * can narrow that set but never widen it.
     */
    public PaginatedList<TeamDTO> findPaginatedSyncedForAuthService(SearchQuery searchQuery,
                                                                    int page,
                                                                    int perPage,
                                                                    String sortField,
                                                                    SortOrder order,
                                                                    String authServiceId) {

        final Bson filter = Filters.and(
                Filters.eq("type", TeamDTO.Type.SYNCED),
                Filters.eq("auth_service_id", authServiceId),
                searchQuery.toBson()
        );

        return paginationHelper
                .filter(filter)
                .perPage(perPage)
                .sort(order.toBsonSort(sortField))
                .page(page);
    }

    /**
     * first() returns null when nothing matches, which becomes an empty Optional; if several teams
     * matched, only the first one found is returned.
     */
    public Optional<TeamDTO> findSyncedTeam(String authServiceId, String authServiceUid) {
        final Bson filter = Filters.and(
                Filters.eq("type", TeamDTO.Type.SYNCED),
                Filters.eq("auth_service_id", authServiceId),
                Filters.eq("auth_service_uid", authServiceUid));
        return Optional.ofNullable(collection.find(filter).first());
    }

    public Set<TeamDTO> findSyncedTeams(String authServiceId) {
        // A blank authServiceId is rejected with IllegalArgumentException before any query runs,
        // instead of matching teams with an empty service ID.
        Preconditions.checkArgument(!StringUtils.isBlank(authServiceId), "authServiceId cannot be blank");

        final Bson filter = Filters.and(
                Filters.eq("type", TeamDTO.Type.SYNCED),
                Filters.eq("auth_service_id", authServiceId));
        return collection.find(filter).into(new HashSet<>());
    }

    public ImmutableSet<String> findSyncedAuthServiceUids(String authServiceId) {
        Preconditions.checkArgument(!StringUtils.isBlank(authServiceId), "authServiceId cannot be blank");

        // This filter goes to the raw Document collection, so the type is given in the enum's
        // string form.
        final Bson filter = Filters.and(
                Filters.eq("type", TeamDTO.Type.SYNCED.toString()),
                Filters.eq("auth_service_id", authServiceId)
        );
        // The projection limits each returned document to auth_service_uid plus the default _id,
        // so no full team is read. The set drops duplicate UIDs.
        final FindIterable<Document> docs = rawCollection.find(filter).projection(Projections.include("auth_service_uid"));
        return StreamSupport.stream(docs.spliterator(), false)
                .map(doc -> doc.getString("auth_service_uid"))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * addToSet leaves users unchanged when userId is already present, so adding a member twice
     * does no harm and still returns the stored team.
     */
    public TeamDTO addMember(TeamDTO team, String userId) {
        return modifyMember(team, Updates.addToSet("users", userId));
    }

    /**
     * pull removes every occurrence of userId from users. Removing a non-member changes nothing
     * and still returns the team.
     */
    public TeamDTO removeMember(TeamDTO team, String userId) {
        return modifyMember(team, Updates.pull("users", userId));
    }

    /**
     * Applies the update atomically by ID and returns the document as it stands after the update.
     * The caller therefore sees the current member list rather than the passed-in copy, which may
     * be stale.
     */
    private TeamDTO modifyMember(TeamDTO team, Bson update) {
        Objects.requireNonNull(team, "team cannot be  null");
        Preconditions.checkArgument(!StringUtils.isBlank(team.id()), "team ID cannot be blank");

        final TeamDTO modifiedTeam = collection.findOneAndUpdate(MongoUtils.idEq(team.id()),
                update,
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));

        // A null result means no document had this ID, for example when the team was deleted after
        // the caller loaded it.
        if (modifiedTeam == null) {
            throw new IllegalStateException("Couldn't find team <" + team.id() + ">, this shouldn't happen");
        }

        return modifiedTeam;
    }

    /**
     * Updates the name and description of the provided team.
     *
     * @param team           team to update
     * @param newName        new name
     * @param newDescription new description
     * @return the updated team, or empty if the team wasn't found
     */
    public Optional<TeamDTO> updateTeamNameAndDescription(TeamDTO team, String newName, String newDescription) {
        Preconditions.checkArgument(!StringUtils.isBlank(team.id()), "team ID cannot be blank");
        Preconditions.checkArgument(newDescription != null, "description cannot be null");

        // If nothing changed, no write happens and the passed-in team is returned as is. The
        // description is compared with case, so a case-only change to the description is
        // written.
        if (team.name().equals(newName) && team.description().equals(newDescription)) {
            return Optional.of(team);
        }

        // Name and description are written in one update, so they are never half-changed. A new
        // name already used by another team of the same auth service is rejected by the unique
        // index.
        return Optional.ofNullable(collection.findOneAndUpdate(MongoUtils.idEq(team.id()),
                Updates.combine(
                        Updates.set("name", newName),
                        Updates.set("description", newDescription)
                ),
                new FindOneAndUpdateOptions()
                        .returnDocument(ReturnDocument.AFTER)));
    }

    /**
     * Returns 1 when a document was removed and 0 otherwise; an unknown ID gives 0 and skips
     * unregistering. Grants naming this team as grantee are deleted in both cases.
     */
    public int delete(final String id) {
        final int deleted = mongoUtils.deleteById(id) ? 1 : 0;

        if (deleted > 0) {
            entityRegistrar.unregisterEntity(id, TeamGRNTypes.TEAM);
        }

        deleteGrantsforTeams(ImmutableSet.of(id));

        return deleted;
    }

    public void deleteSyncedTeamsByAuthServiceUid(String authServiceId, Set<String> teamsToDelete) {
        Preconditions.checkArgument(!StringUtils.isBlank(authServiceId), "authServiceId cannot be blank");
        // An empty set returns without any query or delete.
        if (!teamsToDelete.isEmpty()) {
            final var filter = Filters.and(
                    Filters.eq("type", TeamDTO.Type.SYNCED),
                    Filters.eq("auth_service_id", authServiceId),
                    Filters.in("auth_service_uid", teamsToDelete)
            );

            // Get IDs of teams to delete that we can cleanup grants for after the teams are deleted.
            final Set<String> deletedTeamIds;
            // IDs are collected before deleteMany, because afterwards the same filter matches
            // nothing. Try-with-resources closes the underlying cursor.
            try(final Stream<TeamDTO> stream = MongoUtils.stream(collection.find(filter))) {
                 deletedTeamIds = stream.map(TeamDTO::id).collect(Collectors.toSet());
            }

            collection.deleteMany(filter);
            deleteGrantsforTeams(deletedTeamIds);
        }
    }

    /**
     * Turns each team ID into a team GRN and deletes every grant where that GRN is the grantee. An
     * empty set does nothing.
     */
    private void deleteGrantsforTeams(Set<String> teamIds) {
        teamIds.stream()
                .map(id -> grnRegistry.newGRN(TeamGRNTypes.TEAM, id))
                .forEach(dbGrantService::deleteForGrantee);
    }

    public ImmutableSet<TeamDTO> findSyncedTeamsByAuthServiceUid(String authServiceId, Set<String> authServiceUids) {
        Preconditions.checkArgument(!StringUtils.isBlank(authServiceId), "authServiceId cannot be blank");

        // An empty UID set returns at once without a query. For example, {"a","b"} with only "a"
        // stored returns that single team.
        if (authServiceUids.isEmpty()) {
            return ImmutableSet.of();
        }

        final var query = Filters.and(
                Filters.eq("type", TeamDTO.Type.SYNCED),
                Filters.eq("auth_service_id", authServiceId),
                Filters.in("auth_service_uid", authServiceUids)
        );

        // ImmutableSet.copyOf of the collected HashSet gives callers an unmodifiable result.
        return ImmutableSet.copyOf(collection.find(query).into(new HashSet<>()));
    }

    @MustBeClosed
    public Stream<TeamDTO> streamAll() {
        return MongoUtils.stream(collection.find());
    }
}
