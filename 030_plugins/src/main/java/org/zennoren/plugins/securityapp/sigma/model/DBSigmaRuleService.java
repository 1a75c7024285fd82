package org.zennoren.plugins.securityapp.sigma.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;

import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.mongojack.DBQuery;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;

public class DBSigmaRuleService extends PaginatedDbService<SigmaRuleDto> {

    public static final String COLLECTION_NAME = "sigma_rules";
    /**
     * The trailing dot is deliberate: this is a prefix for nested field paths such as
     * parsed_rule.title.
     */
    public static final String PARSED_RULE = "parsed_rule.";
    public static final String RULE_ID = "parsed_rule.id";
    public static final String RULE_TITLE = "parsed_rule.title";
    public static final String RULE_LEVEL = "parsed_rule.level";
    public static final String RULE_STATUS = "parsed_rule.status";

    public static final String RULE_LAST_RUN = "last_run";

    public static final String RULE_LAST_UPDATE = "updated_at";
    public static final String RULE_ENABLED = "enabled";
    /**
     * Only these keys can be used as field names in a search query. Bare terms without a field go
     * to RULE_TITLE, as set in the constructor.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("id"))
            .put(RULE_TITLE, SearchQueryField.create(RULE_TITLE))
            .put(RULE_LEVEL, SearchQueryField.create(RULE_LEVEL))
            .put(RULE_STATUS, SearchQueryField.create(RULE_STATUS))
            .put(RULE_LAST_RUN, SearchQueryField.create(RULE_LAST_RUN))
            .put(RULE_LAST_UPDATE, SearchQueryField.create(RULE_LAST_UPDATE))
            .put(RULE_ENABLED, SearchQueryField.create(RULE_ENABLED))
            .build();

    private final SearchQueryParser searchQueryParser;
    private final JacksonDBCollection<SigmaRuleDto, ObjectId> dbCollection;

    @Inject
    public DBSigmaRuleService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        super(mongoConnection, mapper, SigmaRuleDto.class, COLLECTION_NAME);
        this.searchQueryParser = new SearchQueryParser(RULE_TITLE, ALLOWED_FIELDS);

        // This second wrapper over the same collection is used here only to create indexes.
        this.dbCollection = JacksonDBCollection.wrap(
                mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                SigmaRuleDto.class,
                ObjectId.class,
                mapper.get());

        // Both indexes are unique, so storing a second rule with the same parsed rule id or the
        // same title fails. They are requested each time this service is constructed.
        this.dbCollection.createIndex(DBSort.asc(RULE_ID), new BasicDBObject("unique", true));
        this.dbCollection.createIndex(DBSort.asc(RULE_TITLE), new BasicDBObject("unique", true));
    }

    public void setLastRun(String id) {
        // The id must be a valid ObjectId string, otherwise the ObjectId constructor throws before
        // any update runs.
        db.updateById(new ObjectId(id), new DBUpdate.Builder().set(RULE_LAST_RUN, DateTime.now()));
    }

    public void setEventDefinitionId(String id, String eventDefinitionId) {
        // The event definition id is stored as an ObjectId, not a string, so it must also be a
        // valid ObjectId.
        db.updateById(new ObjectId(id), new DBUpdate.Builder().set("event_definition_id", new ObjectId(eventDefinitionId)));
    }

    /**
     * Note the argument order: sort order comes before sort field, matching getSortBuilder.
     */
    public PaginatedList<SigmaRuleDto> allFiltered(String searchQuery, int page, int perPage, String sortOrder, String sortField, Predicate<SigmaRuleDto> predicate) {
        final DBSort.SortBuilder sort = getSortBuilder(sortOrder, sortField);
        return getSigmaRuleDtoPaginatedList(searchQuery, predicate, page, perPage, sort);
    }

    public Stream<SigmaRuleDto> stream(DBQuery.Query query) {
        return streamQuery(query);
    }

    private PaginatedList<SigmaRuleDto> getSigmaRuleDtoPaginatedList(String searchQuery, Predicate<SigmaRuleDto> predicate, int page, int perPage, DBSort.SortBuilder sort) {
        final SearchQuery query = searchQueryParser.parse(searchQuery);
        // A null sort falls back to title ascending.
        var finalSort = sort==null ? getSortBuilder("asc", DBSigmaRuleService.RULE_TITLE) : sort;

        // A null predicate means no extra filtering and uses the plain paginated query.
        if(predicate == null) {
            return findPaginatedWithQueryAndSort(query.toDBQuery(), finalSort, page, perPage);
        }

        return findPaginatedWithQueryFilterAndSort(query.toDBQuery(), predicate, finalSort, page, perPage);
    }
}
