/*
 * Builds single MongoDB aggregation stages for SearchFilterUsageAggregationPipelineHelper, which
 * decides their order. Each method returns a new Bson stage and keeps no state, and the private
 * builders only assemble projection lists.
 */
package org.zennoren.plugins.searchfilters.db;

import com.google.common.collect.ImmutableList;
import com.mongodb.client.model.Accumulators;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.conversions.Bson;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

public class SearchFilterUsageAggregationStageHelper {
    static final String COUNT_FIELD_NAME = "count";

    public static final String WIDGET_TITLES_MAP = "titles";

    Bson count() {
        return Aggregates.count(COUNT_FIELD_NAME);
    }

    /**
     * Runs after states has been unwound into k/v entries. It copies the state key into query_id
     * and the current widget's id into widget_id.
     */
    Bson moveUpImportantWidgetFields() {
        return Aggregates.addFields(
                new Field<>("query_id", "$states.k"),
                new Field<>("widget_id", "$states.v.widgets.id")
        );
    }

    Bson isDashboard() {
        return Aggregates.match(Filters.eq("type", SearchFilterUsageType.DASHBOARD.name()));
    }

    Bson dashboardProjectionWithStatesAsArray() {
        final List<Bson> projections = includeProjections(ImmutableList.of("_id", "type", "title", "owner"));
        // $objectToArray turns the state map into an array of key/value entries, so the following
        // unwind can emit one document per state entry.
        projections.add(Projections.computed("states", BsonDocument.parse("{\"$objectToArray\": \"$state\"}")));
        return Aggregates.project(Projections.fields(projections));
    }

    Bson finalDashboardProjection() {
        // Keeps the identifying fields plus the two ids lifted by moveUpImportantWidgetFields.
        final List<Bson> projections = includeProjections(ImmutableList.of(SearchFilterUsageAggregationPipelineHelper.GROUP_STAGE_ID_FIELD_NAME, "title", "type", "owner", "query_id", "widget_id"));
        // This will produce titles[{k:widget_id, v:title}]
        projections.add(Projections.computed(WIDGET_TITLES_MAP, BsonDocument.parse("{\"$objectToArray\": \"$states.v.titles.widget\"}")));
        return Aggregates.project(Projections.fields(projections));
    }

    Bson hasSearchFilterInWidget(String searchFilterId) {
        // By this point states.v.widgets holds a single widget, so elemMatch tests whether any of
        // its filters has the given id.
        return Aggregates.match(Filters.elemMatch("states.v.widgets.filters", Filters.eq("id", searchFilterId)));
    }

    Bson matchesMongoQuery(BsonDocument mongoQuery) {
        return Aggregates.match(mongoQuery);
    }

    Bson matchesViewType(SearchFilterUsageType viewType) {
        return Aggregates.match(Filters.eq(SearchFilterUsageAggregationPipelineHelper.REFERENCED_VIEWS_JOIN_FIELD_NAME + ".type", viewType.name()));
    }

    /**
     * Matches documents that have at least one query whose own filters array holds an element with
     * this id.
     */
    Bson hasSearchFilter(String searchFilterId) {
        return Aggregates.match(
                Filters.elemMatch("queries",
                        Filters.elemMatch("filters", Filters.eq("id", searchFilterId)))
        );
    }

    Bson convertObjectIdToString(String stringIdFieldName) {
        return Aggregates.addFields(new Field<>(
                stringIdFieldName,
                BsonDocument.parse("{\"$toString\": \"$" + SearchFilterUsageAggregationPipelineHelper.GROUP_STAGE_ID_FIELD_NAME + "\"}")));
    }

    /**
     * The parameter order differs from Aggregates.lookup: matchingKeyField is the field on the
     * current documents, and foreignKeyField is the field in the joined collection.
     */
    Bson joinWithOtherCollections(String foreignCollectionName, String foreignKeyField, String matchingKeyField, String as) {
        return Aggregates.lookup(foreignCollectionName, matchingKeyField, foreignKeyField, as);
    }

    Bson retrieveFields(String prefix, List<String> fields) {
        final List<Bson> projections = projections(prefix, fields);
        return Aggregates.project(Projections.fields(projections));
    }

    Bson sortBy(String sortField, String order) {
        // Only desc, in any letter case, sorts descending. Any other order, null included, sorts
        // ascending.
        return Aggregates.sort(
                "desc".equalsIgnoreCase(order) ? Sorts.descending(sortField) : Sorts.ascending(sortField));
    }

    Bson skip(int page, int perPage) {
        // page is 1-based: page 1 skips nothing, and page 2 with perPage 25 skips 25.
        return Aggregates.skip((page - 1) * perPage);
    }

    Bson limit(int perPage) {
        return Aggregates.limit(perPage);
    }

    Bson unwind(String fieldName) {
        return Aggregates.unwind("$" + fieldName);
    }

    Bson groupBy(String prefix, String fieldName) {
        // Groups on the prefixed field, so groupBy with referencedViews and type keys documents by
        // $referencedViews.type and adds 1 to count for each document.
        return Aggregates.group("$" + prefix + "." + fieldName, Accumulators.sum(COUNT_FIELD_NAME, 1));
    }

    private List<Bson> projections(String prefix, List<String> fields) {
        final List<Bson> projections = new ArrayList<>();
        projections.addAll(includeProjectionsPrefixed(prefix, fields));
        // The top-level _id is excluded explicitly because MongoDB projections include it unless
        // told otherwise.
        projections.add(Projections.excludeId());
        return projections;
    }

    private List<Bson> includeProjectionsPrefixed(String prefix, List<String> fields) {
        return fields.stream().map(field -> Projections.include(prefix + "." + field)).collect(Collectors.toList());
    }

    private List<Bson> includeProjections(List<String> fields) {
        return fields.stream().map(Projections::include).collect(Collectors.toList());
    }

}
