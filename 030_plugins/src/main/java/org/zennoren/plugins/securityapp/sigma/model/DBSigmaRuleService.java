/*
 * Stores Sigma rules in the MongoDB collection sigma_rules and answers the queries the rest of the
 * Sigma feature needs. The constructor builds a search-query parser whose unqualified terms search
 * the title, wraps the collection a second time only to create unique indexes on the parsed rule's
 * id and title, and inherits paging and streaming from PaginatedDbService. Writes update single
 * fields by database id, replace a rule's parsed content, or pull a stream id from all rules.
 * Reads stream rules by tags, event definition, stream or Sigma id, build paginated filtered
 * listings, and collect distinct field values for filter options.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.inject.Inject;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBSort;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;

public class DBSigmaRuleService extends PaginatedDbService<SigmaRuleDto> {

    public static final String COLLECTION_NAME = "sigma_rules";
    /**
     * Prefix of fields nested in the embedded parsed_rule document; the RULE_ constants below are
     * full dotted paths into it, as MongoDB queries need.
     */
    public static final String PARSED_RULE = "parsed_rule.";
    public static final String RULE_ID = "parsed_rule.id";
    public static final String RULE_TITLE = "parsed_rule.title";
    public static final String RULE_NAME = "parsed_rule.name";
    public static final String RULE_TAGS = "parsed_rule.tags";
    public static final String RULE_LEVEL = "parsed_rule.level";
    public static final String RULE_STATUS = "parsed_rule.status";

    public static final String RULE_LAST_RUN = "last_run";

    public static final String RULE_LAST_UPDATE = "updated_at";
    public static final String RULE_ENABLED = "enabled";
    /**
     * Field names a listing's search query may use: id maps to the _id field read as an ObjectId;
     * every other key maps to the document field of the same dotted name.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("_id", SearchQueryField.Type.OBJECT_ID))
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
        // Search terms without a field name are matched against the parsed rule's title.
        this.searchQueryParser = new SearchQueryParser(RULE_TITLE, ALLOWED_FIELDS);

        // A second wrapper over the same collection, used in this class only to create the indexes
        // below; reads and updates go through the inherited db.
        this.dbCollection = JacksonDBCollection.wrap(
                mongoConnection.getDatabase().getCollection(COLLECTION_NAME),
                SigmaRuleDto.class,
                ObjectId.class,
                mapper.get());

        // Two rules with the same Sigma rule id, or the same title, cannot both be stored; MongoDB
        // indexes a missing field as null, so only one rule without that field fits.
        this.dbCollection.createIndex(DBSort.asc(RULE_ID), new BasicDBObject("unique", true));
        this.dbCollection.createIndex(DBSort.asc(RULE_TITLE), new BasicDBObject("unique", true));
    }

    public void setLastRun(String id) {
        // The time is taken from this server's clock at call time; a string that is not a valid
        // ObjectId makes the ObjectId constructor throw before any update runs.
        db.updateById(new ObjectId(id), new DBUpdate.Builder().set(RULE_LAST_RUN, DateTime.now()));
    }

    public void setEventDefinitionId(String id, String eventDefinitionId) {
        // The event definition id is stored as an ObjectId, not a string, which is why
        // getByEventDefinitionId converts its argument the same way before comparing.
        db.updateById(new ObjectId(id), new DBUpdate.Builder().set("event_definition_id", new ObjectId(eventDefinitionId)));
    }

    /**
     * checkMutability is the host's scope check for entities of a read-only scope; rules are saved here as they are.
     */
    public SigmaRuleDto save(SigmaRuleDto rule, boolean checkMutability) {
        return save(rule);
    }

    /**
     * Gives a refreshed repository file's rule to the stored rule: new parsed rule, source and update time.
     */
    public void updateRuleSource(String id, SigmaRule rule, String ruleSource, DateTime updateTime) {
        get(id).ifPresent(dto -> save(dto.toBuilder().parsedRule(rule).ruleSource(ruleSource).updatedAt(updateTime).build()));
    }

    /**
     * The sort is given as built from the listing's sort field and order; queryTimeZone is not used by the search
     * fields of rules.
     */
    public PaginatedList<SigmaRuleDto> allFiltered(String searchQuery, DateTimeZone queryTimeZone, int page, int perPage, Bson sort, Predicate<SigmaRuleDto> predicate) {
        return getSigmaRuleDtoPaginatedList(searchQuery, predicate, page, perPage, sort);
    }

    public Stream<SigmaRuleDto> stream(Bson query) {
        return streamQuery(query);
    }

    public Stream<SigmaRuleDto> streamWithTags(Set<String> tags) {
        // Matches a rule carrying any one of the given tags; an empty set matches no rules.
        return streamQuery(Filters.in(RULE_TAGS, tags));
    }

    public Stream<SigmaRuleDto> getByEventDefinitionId(String eventDefinitionId) {
        // Converts the id to an ObjectId to match how setEventDefinitionId stored it; a plain
        // string would match nothing.
        return streamQuery(Filters.eq("event_definition_id", new ObjectId(eventDefinitionId)));
    }

    /**
     * A correlation names the rules it correlates by their Sigma rule id or name; the id wins.
     */
    public Optional<SigmaRuleDto> getByRuleIdOrName(String identifier) {
        // Both queries are prepared up front but byName is read only when byId finds nothing; e.g.
        // if one rule has id "x" and another has name "x", the id match is returned. The try block
        // closes both streams.
        try (Stream<SigmaRuleDto> byId = streamQuery(Filters.eq(RULE_ID, identifier));
             Stream<SigmaRuleDto> byName = streamQuery(Filters.eq(RULE_NAME, identifier))) {
            return byId.findFirst().or(byName::findFirst);
        }
    }

    public List<SigmaRuleDto> getWithStream(String streamId) {
        // The stream is collected into a list before the try block closes it, so the caller gets
        // results that outlive the cursor.
        try (Stream<SigmaRuleDto> rules = streamQuery(Filters.eq(SigmaRuleDto.FIELD_STREAMS, streamId))) {
            return rules.toList();
        }
    }

    public void removeStreamFromAll(String streamId) {
        // Only rules whose streams contain the id are touched, and $pull removes every occurrence
        // of it from each matching array.
        db.getDbCollection().updateMulti(new BasicDBObject(SigmaRuleDto.FIELD_STREAMS, streamId),
                new BasicDBObject("$pull", new BasicDBObject(SigmaRuleDto.FIELD_STREAMS, streamId)));
    }

    /**
     * The database id, Sigma rule id and title of each stored rule whose Sigma rule id is one of the given ones. The
     * caller closes the stream.
     */
    public Stream<RuleIdName> streamAllByRuleIds(Set<String> ruleIds) {
        // The projection keeps the parsed rule's id and title; MongoDB also returns _id unless it
        // is excluded, which the mapping below reads.
        final DBCursor cursor = db.getDbCollection().find(new BasicDBObject(RULE_ID, new BasicDBObject("$in", ruleIds)),
                new BasicDBObject(RULE_ID, 1).append(RULE_TITLE, 1));
        // Closing the returned stream closes the cursor; each document becomes a RuleIdName from
        // the string form of _id and the nested parsed_rule id and title.
        return StreamSupport.stream(cursor.spliterator(), false).onClose(cursor::close).map(document -> {
            final DBObject parsedRule = (DBObject) document.get("parsed_rule");
            return new RuleIdName(document.get("_id").toString(), (String) parsedRule.get("id"), (String) parsedRule.get("title"));
        });
    }

    /**
     * The distinct levels, statuses and enabled flags of the stored rules, for the requested fields only ("level",
     * "status", "enabled"); a field not requested stays null.
     */
    public FilterOptions distinctFieldValues(List<String> fields) {
        // Each distinct query runs only if its name is requested; e.g. ["level"] yields
        // FilterOptions(levels, null, null), and an empty list runs no query.
        return new FilterOptions(fields.contains("level") ? distinct(RULE_LEVEL, Level::deserialize) : null,
                fields.contains("status") ? distinct(RULE_STATUS, status -> Status.fromString((String) status)) : null,
                fields.contains("enabled") ? distinct(RULE_ENABLED, Boolean.class::cast) : null);
    }

    /**
     * MongoDB's distinct values are converted by read and collected into a set, so values that
     * become equal after conversion appear once.
     */
    private <T> Set<T> distinct(String field, Function<Object, T> read) {
        return ((List<?>) db.distinct(field)).stream().map(read).collect(Collectors.toSet());
    }

    public record FilterOptions(Set<Level> level, Set<Status> status, Set<Boolean> enabled) {
    }

    private PaginatedList<SigmaRuleDto> getSigmaRuleDtoPaginatedList(String searchQuery, Predicate<SigmaRuleDto> predicate, int page, int perPage, Bson sort) {
        final SearchQuery query = searchQueryParser.parse(searchQuery);
        // A null sort falls back to title ascending, the same order as SETTINGS in the usage
        // listing.
        var finalSort = sort==null ? getSortBuilder("asc", DBSigmaRuleService.RULE_TITLE) : sort;

        // Without a predicate the database does all the filtering; with one, the parent's
        // query-and-filter variant applies it to the rules the query returns.
        if(predicate == null) {
            return findPaginatedWithQueryAndSort(query.toBson(), finalSort, page, perPage);
        }

        return findPaginatedWithQueryFilterAndSort(query.toBson(), predicate, finalSort, page, perPage);
    }
}
