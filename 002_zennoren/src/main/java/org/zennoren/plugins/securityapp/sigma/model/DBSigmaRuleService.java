package org.zennoren.plugins.securityapp.sigma.model;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.sigma.rules.Level;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.Status;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The stored Sigma rules ("sigma_rules" collection). Each document holds the parsed rule under
 * parsed_rule, whose id is the Sigma rule id and whose title is the rule's name.
 */
public class DBSigmaRuleService {
    public static final String COLLECTION_NAME = "sigma_rules";
    public static final String RULE_ID = "parsed_rule.id";
    public static final String RULE_TITLE = "parsed_rule.title";
    public static final String RULE_NAME = "parsed_rule.name";
    public static final String RULE_LEVEL = "parsed_rule.level";
    public static final String RULE_STATUS = "parsed_rule.status";
    public static final String RULE_TAGS = "parsed_rule.tags";
    public static final String RULE_ENABLED = "enabled";

    /**
     * Only these keys can be used as field names in a search query; bare terms search the title.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.<String, SearchQueryField>builder()
            .put("id", SearchQueryField.create("_id"))
            .put("title", SearchQueryField.create(RULE_TITLE))
            .put("level", SearchQueryField.create(RULE_LEVEL))
            .put("status", SearchQueryField.create(RULE_STATUS))
            .put("enabled", SearchQueryField.create(RULE_ENABLED))
            .build();

    private final com.mongodb.client.MongoCollection<Document> documents;
    private final MongoCollection<SigmaRuleDto> collection;
    private final MongoCollections mongoCollections;
    private final MongoUtils<SigmaRuleDto> utils;
    private final SearchQueryParser searchQueryParser = new SearchQueryParser(RULE_TITLE, ALLOWED_FIELDS);

    @Inject
    public DBSigmaRuleService(MongoConnection mongoConnection, MongoCollections mongoCollections) {
        this.documents = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.mongoCollections = mongoCollections;
        this.collection = mongoCollections.collection(COLLECTION_NAME, SigmaRuleDto.class);
        this.utils = mongoCollections.utils(collection);
        // A second rule with the same Sigma rule id or the same title cannot be stored.
        collection.createIndex(Indexes.ascending(RULE_ID), new IndexOptions().unique(true));
        collection.createIndex(Indexes.ascending(RULE_TITLE), new IndexOptions().unique(true));
    }

    /**
     * The database id, Sigma rule id and title of each stored rule whose Sigma rule id is one of the
     * given ones; rules without a parsed rule id are left out. The caller closes the stream.
     */
    public Stream<RuleIdName> streamAllByRuleIds(Set<String> ruleIds) {
        return MongoUtils.stream(documents.find(Filters.in(RULE_ID, ruleIds))
                        .projection(Projections.include(RULE_ID, RULE_TITLE)))
                .map(document -> {
                    final Document parsedRule = document.get("parsed_rule", Document.class);
                    return parsedRule == null || parsedRule.getString("id") == null ? null
                            : new RuleIdName(document.getObjectId("_id").toHexString(), parsedRule.getString("id"), parsedRule.getString("title"));
                })
                .filter(java.util.Objects::nonNull);
    }

    public Optional<SigmaRuleDto> get(String id) {
        return ObjectId.isValid(id) ? utils.getById(id) : Optional.empty();
    }

    /**
     * Inserts a rule without an id, replaces the stored one otherwise; returns the stored rule.
     */
    public SigmaRuleDto save(SigmaRuleDto rule) {
        return utils.save(rule);
    }

    /**
     * checkMutability is the host's scope check for entities of a read-only scope; rules are saved
     * here as they are.
     */
    public SigmaRuleDto save(SigmaRuleDto rule, boolean checkMutability) {
        return save(rule);
    }

    public int delete(String id) {
        return utils.deleteById(id) ? 1 : 0;
    }

    public void setEventDefinitionId(String id, String eventDefinitionId) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set(SigmaRuleDto.FIELD_EVENT_DEFINITION_ID, new ObjectId(eventDefinitionId)));
    }

    /**
     * Gives a refreshed repository file's rule to the stored rule: new parsed rule, source and
     * update time.
     */
    public void updateRuleSource(String id, SigmaRule rule, String ruleSource, DateTime updateTime) {
        get(id).ifPresent(dto -> save(dto.toBuilder().parsedRule(rule).ruleSource(ruleSource).updatedAt(updateTime).build()));
    }

    /**
     * The caller closes the stream.
     */
    public Stream<SigmaRuleDto> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    public Stream<SigmaRuleDto> stream(Bson query) {
        return MongoUtils.stream(collection.find(query));
    }

    public Stream<SigmaRuleDto> streamByIds(Collection<String> ids) {
        return MongoUtils.stream(collection.find(MongoUtils.stringIdsIn(ids)));
    }

    public Stream<SigmaRuleDto> streamWithTags(Collection<String> tags) {
        return MongoUtils.stream(collection.find(Filters.in(RULE_TAGS, tags)));
    }

    public Stream<SigmaRuleDto> getByEventDefinitionId(String eventDefinitionId) {
        return stream(Filters.eq(SigmaRuleDto.FIELD_EVENT_DEFINITION_ID, new ObjectId(eventDefinitionId)));
    }

    /**
     * A correlation names the rules it correlates by their Sigma rule id or name; the id wins.
     */
    public Optional<SigmaRuleDto> getByRuleIdOrName(String identifier) {
        return Optional.ofNullable(collection.find(Filters.eq(RULE_ID, identifier)).first())
                .or(() -> Optional.ofNullable(collection.find(Filters.eq(RULE_NAME, identifier)).first()));
    }

    public List<SigmaRuleDto> getWithStream(String streamId) {
        try (Stream<SigmaRuleDto> rules = stream(Filters.eq(SigmaRuleDto.FIELD_STREAMS, streamId))) {
            return rules.toList();
        }
    }

    public void removeStreamFromAll(String streamId) {
        collection.updateMany(Filters.eq(SigmaRuleDto.FIELD_STREAMS, streamId), Updates.pull(SigmaRuleDto.FIELD_STREAMS, streamId));
    }

    /**
     * One page of the rules matching the search query and the predicate, sorted by the given sort
     * (title ascending when null).
     */
    public PaginatedList<SigmaRuleDto> allFiltered(String query, DateTimeZone queryTimeZone, int page, int perPage, Bson sort, Predicate<SigmaRuleDto> predicate) {
        final var helper = mongoCollections.paginationHelper(collection)
                .filter(searchQueryParser.parse(query).toBson())
                .sort(sort == null ? Sorts.ascending(RULE_TITLE) : sort)
                .perPage(perPage);
        return predicate == null ? helper.page(page) : helper.page(page, predicate);
    }

    /**
     * The distinct levels, statuses and enabled flags of the stored rules, for the requested
     * fields only ("level", "status", "enabled"); a field not requested stays null.
     */
    public FilterOptions distinctFieldValues(List<String> fields) {
        final Set<Level> levels = fields.contains("level") ? new HashSet<>() : null;
        final Set<Status> statuses = fields.contains("status") ? new HashSet<>() : null;
        final Set<Boolean> enabled = fields.contains("enabled") ? new HashSet<>() : null;
        if (levels != null) {
            // levels are stored as their ordinal (see Level.toValue)
            collection.distinct(RULE_LEVEL, Integer.class).forEach(l -> levels.add(Level.deserialize(l)));
        }
        if (statuses != null) {
            collection.distinct(RULE_STATUS, String.class).forEach(s -> statuses.add(Status.valueOf(s.toUpperCase(Locale.ROOT))));
        }
        if (enabled != null) {
            collection.distinct(RULE_ENABLED, Boolean.class).forEach(enabled::add);
        }
        return new FilterOptions(levels, statuses, enabled);
    }

    public record FilterOptions(Set<Level> level, Set<Status> status, Set<Boolean> enabled) {
    }
}
