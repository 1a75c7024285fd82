/*
 * Stores the inputs of input profiles in the forwarder_inputs collection. Reads by profile or by
 * search go through find or page: these sort in the database, then apply the caller's permission
 * predicate and mapper in memory, and then DBForwarderService.page cuts the requested page.
 * paginatedForInputProfile and all share titleQuery, while allPaged takes a ready query and sort
 * field from the caller. Deletes are by single id or by profile id.
 */
package org.zennoren.plugins.forwarder.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;

@Singleton
public class DBForwarderInputService {
    public static final String COLLECTION_NAME = "forwarder_inputs";

    private final MongoCollection<ForwarderInputDto> collection;
    private final MongoUtils<ForwarderInputDto> utils;

    @Inject
    public DBForwarderInputService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ForwarderInputDto.class);
        this.utils = mongoCollections.utils(collection);
    }

    public Optional<ForwarderInputDto> get(String id) {
        return DBForwarderService.isObjectId(id) ? utils.getById(id) : Optional.empty();
    }

    public Optional<String> getIdByTitle(String title) {
        // Exact match on the title; when several inputs share a title, the result is whichever the
        // database returns first, since no sort is given.
        return Optional.ofNullable(collection.find(Filters.eq(ForwarderInputDto.TITLE, title)).first()).map(ForwarderInputDto::id);
    }

    public List<ForwarderInputDto> allForInputProfile(String inputProfileId, Predicate<ForwarderInputDto> filter) {
        // Sorted by title in the database, then narrowed by the caller's predicate; nothing is
        // paged here.
        return find(Filters.eq(ForwarderInputDto.INPUT_PROFILE_ID, inputProfileId), Sorts.ascending(ForwarderInputDto.TITLE)).stream()
                .filter(filter).toList();
    }

    public PaginatedResponse<ForwarderInputDto> paginatedForInputProfile(String inputProfileId, String query, int page, int perPage,
                                                                         Predicate<ForwarderInputDto> permissionsCheck,
                                                                         Function<ForwarderInputDto, ForwarderInputDto> mapper) {
        // A blank query's empty filter adds no condition, so a null query lists every input of the
        // profile.
        final Bson filter = Filters.and(Filters.eq(ForwarderInputDto.INPUT_PROFILE_ID, inputProfileId), titleQuery(query));
        return PaginatedResponse.create("forwarder_inputs", page(filter, Sorts.ascending(ForwarderInputDto.TITLE), page, perPage, permissionsCheck, mapper), query);
    }

    public PaginatedResponse<ForwarderInputDto> all(String query, int page, int perPage,
                                                    Predicate<ForwarderInputDto> permissionsCheck,
                                                    Function<ForwarderInputDto, ForwarderInputDto> mapper) {
        // Same as paginatedForInputProfile, but across all profiles.
        return PaginatedResponse.create("forwarder_inputs", page(titleQuery(query), Sorts.ascending(ForwarderInputDto.TITLE), page, perPage, permissionsCheck, mapper), query);
    }

    public PaginatedList<ForwarderInputDto> allPaged(Bson dbQuery, String sortField, SortOrder sortOrder, int page, int perPage,
                                                     Predicate<ForwarderInputDto> permissionsCheck,
                                                     Function<ForwarderInputDto, ForwarderInputDto> mapper) {
        // toBsonSort turns the field and direction into the sort document; the permission check
        // and mapper still run in memory.
        return page(dbQuery, sortOrder.toBsonSort(sortField), page, perPage, permissionsCheck, mapper);
    }

    public ForwarderInputDto save(ForwarderInputDto forwarderInput) {
        return utils.save(forwarderInput);
    }

    public int delete(String id) {
        // Returns the number removed, 0 or 1; a malformed id gives 0 without touching the
        // database.
        return DBForwarderService.isObjectId(id) ? (int) collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() : 0;
    }

    public void deleteAllForInputProfileId(String inputProfileId) {
        // No id check here: the value is matched as given, so an id that no input references
        // deletes nothing.
        collection.deleteMany(Filters.eq(ForwarderInputDto.INPUT_PROFILE_ID, inputProfileId));
    }

    private PaginatedList<ForwarderInputDto> page(Bson filter, Bson sort, int page, int perPage,
                                                  Predicate<ForwarderInputDto> permissionsCheck,
                                                  Function<ForwarderInputDto, ForwarderInputDto> mapper) {
        // The permission check sees the stored input; the mapper (e.g. password masking) shapes what is returned.
        final List<ForwarderInputDto> matching = find(filter, sort).stream().filter(permissionsCheck).map(mapper).toList();
        // The total is counted after the permission filter, so it reflects only permitted inputs.
        return DBForwarderService.page(matching, page, perPage);
    }

    private List<ForwarderInputDto> find(Bson filter, Bson sort) {
        // Loads every match into memory; page sizes limit what is returned, not what is read.
        return collection.find(filter).sort(sort).into(new ArrayList<>());
    }

    private static Bson titleQuery(String query) {
        // Trimmed and quoted as a literal, matched anywhere in the title in any case; a blank or
        // null query adds no title condition.
        return query == null || query.isBlank()
                ? Filters.empty()
                : Filters.regex(ForwarderInputDto.TITLE, Pattern.quote(query.trim()), "i");
    }
}
