/*
 * Stores input profiles in the forwarder_input_profiles collection and reads them back by id, by a
 * set of ids, or as a title-searched, permission-filtered page. Ids that are not valid ObjectId
 * strings are turned away before the database is asked, giving an empty result or false instead of
 * an error. Paging reuses DBForwarderService.page.
 */
package org.zennoren.plugins.forwarder.db;

import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.PaginatedResponse;

@Singleton
public class DBForwarderInputProfileService {
    public static final String COLLECTION_NAME = "forwarder_input_profiles";

    private final MongoCollection<ForwarderInputProfileDto> collection;
    private final MongoUtils<ForwarderInputProfileDto> utils;

    @Inject
    public DBForwarderInputProfileService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ForwarderInputProfileDto.class);
        this.utils = mongoCollections.utils(collection);
    }

    public Optional<ForwarderInputProfileDto> get(String id) {
        // A malformed or null id yields empty without a query.
        return DBForwarderService.isObjectId(id) ? utils.getById(id) : Optional.empty();
    }

    public List<ForwarderInputProfileDto> getByIds(Collection<String> ids) {
        // Malformed ids are dropped from the list, so ["abc", a valid id] looks up only the valid
        // one.
        return utils.getByIds(ids.stream().filter(DBForwarderService::isObjectId).toList()).into(new ArrayList<>());
    }

    /**
     * The query matches the title, case-insensitively; the page holds only profiles that pass the
     * permission check.
     */
    public PaginatedResponse<ForwarderInputProfileDto> all(String query, int page, int perPage, Predicate<ForwarderInputProfileDto> permissionsCheck) {
        // The query is trimmed and quoted, so "  a.b " matches titles containing the literal text
        // a.b in any case, not as a pattern.
        final Bson filter = query == null || query.isBlank()
                ? Filters.empty()
                : Filters.regex(ForwarderInputProfileDto.TITLE, Pattern.quote(query.trim()), "i");
        // Every matching profile is loaded and filtered in memory before paging, so both the page
        // and the total count cover only profiles the caller may see.
        final List<ForwarderInputProfileDto> matching = collection.find(filter).sort(Sorts.ascending(ForwarderInputProfileDto.TITLE))
                .into(new ArrayList<>()).stream().filter(permissionsCheck).toList();
        return PaginatedResponse.create("input_profiles", DBForwarderService.page(matching, page, perPage), query);
    }

    public ForwarderInputProfileDto save(ForwarderInputProfileDto inputProfile) {
        return utils.save(inputProfile);
    }

    public boolean delete(String id) {
        // The && stops at an invalid id and returns false with no delete.
        return DBForwarderService.isObjectId(id) && utils.deleteById(id);
    }
}
