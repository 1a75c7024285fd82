package org.zennoren.plugins.searchfilters.mongoquery;

import com.google.common.collect.ImmutableSet;
import com.mongodb.client.model.Filters;

import jakarta.inject.Singleton;

import java.util.Locale;
import java.util.Set;

import org.bson.BsonDocument;
import org.bson.conversions.Bson;
import org.graylog2.search.SearchQuery;
import org.graylog2.search.SearchQueryParser;

/**
 * Class used to build mongo query based on grammar given by SearchQuery
 */
@Singleton
public class MongoQueryBuilder {
    /**
     * Only this parser is given the "referencedViews." prefix. The other three share the same
     * default field and searchable fields without a prefix.
     */
    private final SearchQueryParser searchQueryParserForReferencedViews = new SearchQueryParser(DEFAULT_SEARCH_FIELD, SEARCHABLE_FIELDS, "referencedViews.");
    private final SearchQueryParser searchQueryParserForViews = new SearchQueryParser(DEFAULT_SEARCH_FIELD, SEARCHABLE_FIELDS);
    private final SearchQueryParser searchQueryParserForEventDefinitions = new SearchQueryParser(DEFAULT_SEARCH_FIELD, SEARCHABLE_FIELDS);
    private final SearchQueryParser searchQueryParserForSigmaRules = new SearchQueryParser(DEFAULT_SEARCH_FIELD, SEARCHABLE_FIELDS);
    /**
     * Static finals are initialised before any instance field, so the parsers above can use these
     * constants even though they are declared earlier.
     */
    public static final String DEFAULT_SEARCH_FIELD = "title";
    public static final String FILTERS_FIELD = "filters";
    public static final Set<String> SEARCHABLE_FIELDS =  ImmutableSet.of(DEFAULT_SEARCH_FIELD, "_id", "type", "owner");


    /**
     * Builds Mongo query BSON for query operating on {@link org.zennoren.plugins.searchfilters.model.usage.ViewUsingSearchFilter} collection.
     *
     * @param query         search query supported by {@link SearchQueryParser}
     */
    public BsonDocument buildMongoQueryForReferencedViews(String query) {
        return buildMongoQueryForReferencedViews(query, true);
    }

    /**
     * Builds Mongo query BSON for query operating on search filters field aggregation.
     *
     * @param query         search query supported by {@link SearchQueryParser}
     */
    public BsonDocument buildMongoQueryForViews(String query) {
        return buildMongoQueryForReferencedViews(query, false);
    }

    private BsonDocument buildMongoQueryForReferencedViews(String query, boolean prefixedVersion) {
        // true selects the prefixed parser for the ViewUsingSearchFilter collection. false selects
        // the plain parser for the search filters field aggregation.
        var searchQuery = prefixedVersion ? searchQueryParserForReferencedViews.parse(query) : searchQueryParserForViews.parse(query);
        return searchQuery.toBson().toBsonDocument();
    }


    /**
     * Builds Mongo query BSON for query operating on the event definitions collection, excluding Sigma event definitions.
     *
     * @param searchFilterId        id of at least one filter that the EventDefinition contains
     * @param query             search query supported by {@link SearchQueryParser}
     */
    public Bson buildMongoQueryForEventDefinitions(String searchFilterId, String query) {
        // Yields "config.filters.id", because event definitions keep their filters under "config".
        final String filtersField = String.format(Locale.US, "%s.%s.%s", "config", FILTERS_FIELD, "id");
        final String typeField = String.format(Locale.US, "%s.%s", "config", "type");
        Bson parsedQuery = searchQueryParserForEventDefinitions.parse(query).toBson();

        // All three conditions must hold: the filter id is among the filter ids, the type is not
        // "sigma-v1", and the user's parsed query matches.
        return Filters.and(
                Filters.in(filtersField, searchFilterId),
                Filters.ne(typeField, "sigma-v1"),
                parsedQuery
        );
    }

    /**
     * Builds Mongo query BSON for query operating on the Sigma rules collection.
     *
     * @param searchFilterId        id of at least one filter that the SigmaRule contains
     * @param query             search query supported by {@link SearchQueryParser}
     */
    public Bson buildMongoQueryForSigmaRules(String searchFilterId, String query) {
        // Sigma rules keep filters at the top level, so this is "filters.id" with no "config."
        // part.
        final String filtersField = String.format(Locale.US, "%s.%s", FILTERS_FIELD, "id");
        Bson parsedQuery = searchQueryParserForSigmaRules.parse(query).toBson();

        return Filters.and(
                Filters.in(filtersField, searchFilterId),
                parsedQuery
        );
    }
}
