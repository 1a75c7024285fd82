/*
 * Serves the forwarder input overview table by running a paginated aggregation over the
 * forwarder_inputs MongoDB collection. The constructor builds a fixed attribute list once, taking
 * the type filter options from InputTypesService, and a DbQueryCreator over that list. Each
 * overview request turns the query and filter strings into a Bson filter and sort. It then joins
 * every input to the forwarders sharing its input profile and to the matching per-forwarder state
 * record, and adds forwarder_id, forwarder_title, input_state, state_message and runtime_status
 * before the permission-checked page is returned. runtime_status is projected away, so it does not
 * appear in the returned rows.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.UnwindOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderInputOverviewDto;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputOverviewService;
import org.zennoren.plugins.forwarder.rest.service.InputTypesService;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.inputs.InputRuntimeStatusProvider;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.FilterOption;
import org.graylog2.search.SearchQueryField;

/**
 * One instance is shared, so the attribute list and query creator built in the constructor serve
 * every request.
 */
@Singleton
public class ForwarderInputOverviewServiceImpl implements ForwarderInputOverviewService {
    /**
     * Rows are read from this collection; the lookup stages join the forwarders and
     * forwarder_input_states collections by literal name.
     */
    private static final String COLLECTION_NAME = "forwarder_inputs";
    private final MongoPaginationHelper<ForwarderInputOverviewDto> paginationHelper;
    private final DbQueryCreator dbQueryCreator;
    /**
     * Built once in the constructor, so the type filter options reflect the input types known when
     * this singleton was created.
     */
    private final List<EntityAttribute> overviewAttributes;

    @Inject
    public ForwarderInputOverviewServiceImpl(final MongoCollections mongoCollections,
                                             final InputTypesService inputTypesService) {
        final MongoCollection<ForwarderInputOverviewDto> collection = mongoCollections.collection(
                COLLECTION_NAME,
                ForwarderInputOverviewDto.class);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.overviewAttributes = buildOverviewAttributes(inputTypesService);
        // Must run after overviewAttributes is assigned, since the query creator parses filters
        // against that list; title is the default search field.
        this.dbQueryCreator = new DbQueryCreator("title", overviewAttributes);
    }

    private static List<EntityAttribute> buildOverviewAttributes(final InputTypesService inputTypesService) {
        // Each entry of the type summary map becomes a filter option with the key as id and the
        // value as title; collecting into a set keeps no particular order.
        final Set<FilterOption> typeFilterOptions = inputTypesService.types().types().entrySet().stream()
                .map(e -> FilterOption.create(e.getKey(), e.getValue()))
                .collect(Collectors.toSet());

        // List.of makes the list unmodifiable, so callers cannot change the instance shared by
        // getOverviewAttributes. forwarder_title, forwarder_id, input_state and runtime_status are
        // set by the lookup pipeline. forwarder_id and runtime_status are hidden and serve as
        // filters, while forwarder_id and input_profile_id show titles from their related
        // collections.
        return List.of(
                EntityAttribute.builder()
                        .id("title")
                        .title("Title")
                        .searchable(true)
                        .sortable(true)
                        .build(),
                EntityAttribute.builder()
                        .id("type")
                        .title("Type")
                        .searchable(true)
                        .sortable(true)
                        .filterable(true)
                        .filterOptions(typeFilterOptions)
                        .build(),
                EntityAttribute.builder()
                        .id("input_profile_id")
                        .title("Input Profile")
                        .filterable(true)
                        .relatedCollection("forwarder_input_profiles")
                        .relatedProperty("title")
                        .build(),
                EntityAttribute.builder()
                        .id("forwarder_title")
                        .title("Forwarder")
                        .searchable(true)
                        .sortable(true)
                        .build(),
                EntityAttribute.builder()
                        .id("forwarder_id")
                        .title("Forwarder")
                        .hidden(true)
                        .filterable(true)
                        .relatedCollection("forwarders")
                        .relatedProperty("title")
                        .build(),
                EntityAttribute.builder()
                        .id("input_state")
                        .title("Input State")
                        .sortable(true)
                        .build(),
                EntityAttribute.builder()
                        .id("runtime_status")
                        .title("State")
                        .hidden(true)
                        .filterable(true)
                        .filterOptions(
                                InputRuntimeStatusProvider.STATUS_GROUP_TITLES.entrySet().stream()
                                        .map(e -> FilterOption.create(e.getKey(), e.getValue()))
                                        .collect(Collectors.toSet()))
                        .build(),
                EntityAttribute.builder()
                        .id("created_at")
                        .title("Created")
                        .type(SearchQueryField.Type.DATE)
                        .sortable(true)
                        .build()
        );
    }

    @Override
    public List<EntityAttribute> getOverviewAttributes() {
        // Returns the same list built at construction on every call.
        return overviewAttributes;
    }

    @Override
    public PaginatedList<ForwarderInputOverviewDto> getPaginatedOverview(String query,
                                                                         List<String> filters,
                                                                         int page,
                                                                         int perPage,
                                                                         String sortField,
                                                                         SortOrder order,
                                                                         Predicate<ForwarderInputOverviewDto> permissionCheck) {
        // A null filter list is treated as empty, so a request without filters applies just the
        // text query.
        final Bson dbQuery = dbQueryCreator.createDbQuery(filters != null ? filters : List.of(), query);
        // Sorting may use fields such as forwarder_title or input_state, which the lookup pipeline
        // adds.
        final Bson dbSort = order.toBsonSort(sortField);

        // runtime_status is excluded by the projection, so it is left out of the returned DTOs;
        // the permission predicate goes along with the page request.
        return paginationHelper
                .filter(dbQuery)
                .pipeline(buildLookupPipeline())
                .projection(Projections.exclude("runtime_status"))
                .sort(dbSort)
                .perPage(perPage)
                .page(page, permissionCheck);
    }

    // Joins each input with the forwarders of its input profile and their per-forwarder input state
    private static List<Bson> buildLookupPipeline() {
        // The first lookup collects forwarders whose input_profile_id equals the input's.
        // Unwinding with preserveNullAndEmptyArrays then gives one row per input and forwarder
        // while keeping forwarder-less inputs: an input whose profile two forwarders use yields
        // two rows, and one whose profile none uses yields one row with forwarder_id null. The
        // state lookup keeps records matching both the input's _id and that forwarder's _id;
        // input_state and state_message take the first match and stay unset without one.
        // forwarder_id is the forwarder _id converted to a string. The unset comes last because
        // the added fields still read associated_forwarders and state_lookup.
        return List.of(
                Aggregates.lookup(
                        "forwarders",
                        "input_profile_id",
                        "input_profile_id",
                        "associated_forwarders"
                ),
                Aggregates.unwind(
                        "$associated_forwarders",
                        new UnwindOptions().preserveNullAndEmptyArrays(true)
                ),

                new Document("$lookup", new Document()
                        .append("from", "forwarder_input_states")
                        .append("let", new Document()
                                .append("inputId", "$_id")
                                .append("fwdId", "$associated_forwarders._id")
                        )
                        .append("pipeline", List.of(new Document("$match",
                                new Document("$expr",
                                        new Document("$and", List.of(
                                                new Document("$eq", List.of("$input_id", "$$inputId")),
                                                new Document("$eq", List.of("$forwarder_id", "$$fwdId"))
                                        ))
                                ))
                        ))
                        .append("as", "state_lookup")
                ),
                Aggregates.addFields(
                        new Field<>("forwarder_id",
                                new Document("$cond", Arrays.asList(
                                        new Document("$ifNull", Arrays.asList(
                                                "$associated_forwarders._id",
                                                false
                                        )),
                                        new Document("$toString", "$associated_forwarders._id"),
                                        null
                                ))
                        ),
                        new Field<>("forwarder_title", "$associated_forwarders.title"),
                        new Field<>("input_state",
                                new Document("$arrayElemAt", Arrays.asList(
                                        "$state_lookup.state",
                                        0
                                ))
                        ),

                        new Field<>("state_message",
                                new Document("$arrayElemAt", Arrays.asList(
                                        "$state_lookup.state_message",
                                        0
                                ))
                        ),

                        new Field<>("runtime_status", buildRuntimeStatusSwitch())

                ),
                Aggregates.unset("associated_forwarders", "state_lookup")
        );
    }

    // Maps the looked-up input state to its runtime status group
    private static Document buildRuntimeStatusSwitch() {
        // Each status group becomes one $switch branch. Its case tests whether the first looked-up
        // state is among the group's enum names, compared as strings, and its result is the group
        // key. $switch takes the first branch that holds, so branch order follows the iteration
        // order of STATUS_GROUPS.
        final List<Document> branches = InputRuntimeStatusProvider.STATUS_GROUPS.entrySet().stream()
                .map(entry -> new Document()
                        .append("case", new Document("$in", Arrays.asList(
                                new Document("$arrayElemAt",
                                        Arrays.asList("$state_lookup.state", 0)
                                ),
                                entry.getValue().stream().map(Enum::toString).collect(Collectors.toList())
                        )))
                        .append("then", entry.getKey())
                )
                .collect(Collectors.toList());

        // When no group lists the state, runtime_status takes the null default.
        return new Document("$switch",
                new Document()
                        .append("branches", branches)
                        .append("default", null));
    }
}
