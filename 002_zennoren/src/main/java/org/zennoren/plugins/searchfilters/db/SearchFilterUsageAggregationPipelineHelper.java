/*
 * Assembles the ordered MongoDB aggregation stages that count and list where a search filter is
 * used, building each stage through the stage helper. Dashboard-widget requests explode each
 * dashboard's state map into one document per widget and keep the widgets whose filters include
 * the filter id. Other requests match documents whose queries reference the filter and join them
 * to views by search id. Summaries end in a count or a per-type group, and detail requests end in
 * sort, skip and limit.
 */
package org.zennoren.plugins.searchfilters.db;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.conversions.Bson;
import org.zennoren.plugins.searchfilters.db.input.UsageDetailsRequestInput;
import org.zennoren.plugins.searchfilters.db.input.UsageSummaryRequestInput;
import org.zennoren.plugins.searchfilters.db.input.UsageSummaryType;
import org.zennoren.plugins.searchfilters.model.usage.SearchFilterUsageType;

public class SearchFilterUsageAggregationPipelineHelper {

    static final String SEARCH_ID_FIELD = "search_id";

    public static final String REFERENCED_VIEWS_JOIN_FIELD_NAME = "referencedViews";

    static final String GROUP_STAGE_ID_FIELD_NAME = "_id";

    static final String OBJECT_ID_CONVERTED_TO_STRING_FIELD_NAME = "idAsString";

    static final String VIEWS_COLLECTION_NAME = "views";

    private final List<Bson> joinCollectionsStages;

    private final SearchFilterUsageAggregationStageHelper stageHelper;

    @Inject
    public SearchFilterUsageAggregationPipelineHelper(SearchFilterUsageAggregationStageHelper searchFilterUsageAggregationStageHelper) {
        this.stageHelper = searchFilterUsageAggregationStageHelper;

        // Built once and shared by both public methods. First _id is copied as a string into
        // idAsString. Then views whose search_id equals that string are looked up into the
        // referencedViews array, because the lookup compares values as stored and an ObjectId
        // never equals its string form.
        this.joinCollectionsStages = ImmutableList.of(
                stageHelper.convertObjectIdToString(OBJECT_ID_CONVERTED_TO_STRING_FIELD_NAME),
                stageHelper.joinWithOtherCollections(
                        VIEWS_COLLECTION_NAME,
                        SEARCH_ID_FIELD,
                        OBJECT_ID_CONVERTED_TO_STRING_FIELD_NAME,
                        REFERENCED_VIEWS_JOIN_FIELD_NAME));
    }

    public List<Bson> stagesForUsageSummaryRetrieval(UsageSummaryRequestInput usageSummaryRequestInput) {
        // The dashboard path yields a single document holding count. For example, a dashboard with
        // two states of three widgets each becomes six documents after the unwinds, and if one of
        // those widgets uses the filter the count is 1. When nothing matches, count emits no
        // document at all.
        if (usageSummaryRequestInput.usageSummaryType() == UsageSummaryType.DASHBOARD_WIDGETS) {
            final List<Bson> stages = new ArrayList<>();
            stages.add(stageHelper.isDashboard());
            // The optional query is matched before the projection, so it can test any field of the
            // original dashboard document.
            addMongoQueryStage(stages, usageSummaryRequestInput.mongoQuery());
            stages.add(stageHelper.dashboardProjectionWithStatesAsArray());
            stages.add(stageHelper.unwind("states"));
            stages.add(stageHelper.unwind("states.v.widgets"));
            stages.add(stageHelper.hasSearchFilterInWidget(usageSummaryRequestInput.searchFilterId()));
            stages.add(stageHelper.count());
            return stages;
        } else {
            // TODO here we don't differentiate between SIGMA RULES/EVENT DEFINITIONS
            final List<Bson> stages = new ArrayList<>();

            stages.add(stageHelper.hasSearchFilter(usageSummaryRequestInput.searchFilterId()));

            stages.addAll(joinCollectionsStages);

            // The unwind drops documents whose lookup found no view and yields one document per
            // joined view.
            stages.add(stageHelper.unwind(REFERENCED_VIEWS_JOIN_FIELD_NAME));

            // Here the query runs after the join, so it can refer to referencedViews fields.
            addMongoQueryStage(stages, usageSummaryRequestInput.mongoQuery());

            final SearchFilterUsageType viewType = usageSummaryRequestInput.viewType();
            if (viewType != null) {
                stages.add(stageHelper.matchesViewType(viewType));
            }

            // Produces one document per view type, for example _id SEARCH with count 2, with one
            // count for each joined view of that type.
            stages.add(stageHelper.groupBy(REFERENCED_VIEWS_JOIN_FIELD_NAME, "type"));

            return stages;
        }
    }

    public List<Bson> stagesForPaginatedUsageDetailsRetrieval(UsageDetailsRequestInput usageDetailsRequestInput) {
        if (usageDetailsRequestInput.usageSummaryType() == UsageSummaryType.DASHBOARD_WIDGETS) {
            final List<Bson> stages = new ArrayList<>();

            stages.add(stageHelper.isDashboard());
            addMongoQueryStage(stages, usageDetailsRequestInput.mongoQuery());
            stages.add(stageHelper.dashboardProjectionWithStatesAsArray());
            stages.add(stageHelper.unwind("states"));
            stages.add(stageHelper.unwind("states.v.widgets"));
            stages.add(stageHelper.hasSearchFilterInWidget(usageDetailsRequestInput.searchFilterId()));
            stages.add(stageHelper.moveUpImportantWidgetFields());
            stages.add(stageHelper.finalDashboardProjection());

            addSortAndPageStages(stages, usageDetailsRequestInput);

            return stages;
        } else {
            // TODO here we don't differentiate between SIGMA RULES/EVENT DEFINITIONS
            final List<Bson> stages = new ArrayList<>();

            stages.add(stageHelper.hasSearchFilter(usageDetailsRequestInput.searchFilterId()));

            stages.addAll(joinCollectionsStages);

            // Keeps only referencedViews' id, type, title and owner and drops the top-level _id,
            // so after the unwind each result is a view summary.
            stages.add(stageHelper.retrieveFields(
                    REFERENCED_VIEWS_JOIN_FIELD_NAME,
                    ImmutableList.of(
                            GROUP_STAGE_ID_FIELD_NAME,
                            "type",
                            "title",
                            "owner")));

            stages.add(stageHelper.unwind(REFERENCED_VIEWS_JOIN_FIELD_NAME));

            addMongoQueryStage(stages, usageDetailsRequestInput.mongoQuery());

            final SearchFilterUsageType viewType = usageDetailsRequestInput.viewType();
            if (viewType != null) {
                stages.add(stageHelper.matchesViewType(viewType));
            }

            addSortAndPageStages(stages, usageDetailsRequestInput);

            return stages;
        }
    }

    private void addMongoQueryStage(List<Bson> stages, BsonDocument mongoQuery) {
        // A null or empty query adds no stage.
        if (mongoQuery != null && !mongoQuery.isEmpty()) {
            stages.add(stageHelper.matchesMongoQuery(mongoQuery));
        }
    }

    /**
     * Pages are 1-based: page 3 with perPage 20 skips 40 documents and keeps 20. The sort comes
     * first so that skip and limit page through an ordered list.
     */
    private void addSortAndPageStages(List<Bson> stages, UsageDetailsRequestInput input) {
        stages.add(stageHelper.sortBy(input.sortField(), input.order()));
        stages.add(stageHelper.skip(input.page(), input.perPage()));
        stages.add(stageHelper.limit(input.perPage()));
    }
}
