/*
 * Keeps steps in their own collection and also writes to the procedures collection, because
 * procedures embed copies of steps matched by their "id" field. Listing parses a free-text query
 * over title and description, then sorts and pages in MongoDB, with an optional predicate passed
 * to the pagination helper. Create registers the saved step as an entity owned by the user. Update
 * replaces the step and then rewrites each embedded copy. Delete is refused while any procedure
 * embeds the step, and it unregisters the entity after the document is removed. View parameters
 * are found by following the view to its search id and then to the search.
 */
package org.zennoren.plugins.securityapp.events.actions;

import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.zennoren.events.procedures.EventProcedure;
import org.zennoren.events.procedures.EventProcedureStep;
import org.zennoren.plugins.securityapp.events.actions.model.DBEventProcedureService;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.security.entities.EntityRegistrar;
import org.graylog2.database.MongoCollection;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQueryField;
import org.graylog2.search.SearchQueryParser;

/**
 * Event procedure steps, stored in "event_procedure_steps". A step that procedures use is copied
 * into them, so an update of the step is carried into those procedures too.
 */
public class EventProcedureStepService {
    public static final String COLLECTION_NAME = "event_procedure_steps";
    private static final String FIELD_TITLE = "title";

    /**
     * Only these two fields can be searched; title is passed to the parser as its default field.
     */
    private static final ImmutableMap<String, SearchQueryField> ALLOWED_FIELDS = ImmutableMap.of(
            FIELD_TITLE, SearchQueryField.create(FIELD_TITLE),
            "description", SearchQueryField.create("description"));

    private final MongoCollection<EventProcedureStep> collection;
    /**
     * Held here because steps are embedded in procedures, so both update and delete must look at
     * this collection.
     */
    private final MongoCollection<EventProcedure> procedures;
    private final MongoUtils<EventProcedureStep> mongoUtils;
    private final MongoPaginationHelper<EventProcedureStep> paginationHelper;
    private final SearchQueryParser searchQueryParser;
    private final EntityRegistrar entityRegistrar;
    private final ViewService viewService;
    private final SearchDbService searchDbService;

    @Inject
    public EventProcedureStepService(MongoCollections mongoCollections,
                                     EntityRegistrar entityRegistrar,
                                     ViewService viewService,
                                     SearchDbService searchDbService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, EventProcedureStep.class);
        this.procedures = mongoCollections.collection(DBEventProcedureService.COLLECTION_NAME, EventProcedure.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
        this.searchQueryParser = new SearchQueryParser(FIELD_TITLE, ALLOWED_FIELDS);
        this.entityRegistrar = entityRegistrar;
        this.viewService = viewService;
        this.searchDbService = searchDbService;
    }

    public PaginatedResponse<EventProcedureStep> findPaginated(String query, int page, int perPage, SortOrder order, String sort,
                                                               Predicate<EventProcedureStep> filter) {
        final MongoPaginationHelper<EventProcedureStep> helper = paginationHelper
                .filter(searchQueryParser.parse(query).toBson())
                .sort(order.toBsonSort(sort))
                .perPage(perPage);
        // A null filter pages with the query alone; otherwise the predicate is handed to the
        // helper as well.
        final PaginatedList<EventProcedureStep> steps = filter == null ? helper.page(page) : helper.page(page, filter);
        return PaginatedResponse.create("event_procedure_steps", steps);
    }

    public Optional<EventProcedureStep> get(String id) {
        return mongoUtils.getById(id);
    }

    /** Null when the step can be stored, else the reason it cannot. */
    public String validate(EventProcedureStep step) {
        // Blank means empty or whitespace only, so a title of "  " is rejected; a null return
        // means the step is valid.
        if (step.title() == null || step.title().isBlank()) {
            return "An event procedure step needs a title.";
        }
        return null;
    }

    /** Stores the step as a new one and makes the user its owner. */
    public EventProcedureStep create(EventProcedureStep step, User user) {
        // The id is cleared so save inserts a new document instead of overwriting a step with the
        // same id, and the returned copy carries the new id used for registration.
        final EventProcedureStep saved = mongoUtils.save(step.toBuilder().id(null).build());
        entityRegistrar.registerNewEntity(saved.id(), user, EventProcedureGRNTypes.EVENT_PROCEDURE_STEP);
        return saved;
    }

    public EventProcedureStep update(EventProcedureStep step) {
        // With upsert off, an unknown id matches nothing and throws before the procedures are
        // touched, so embedded copies are never rewritten for a step that does not exist.
        final var result = collection.replaceOne(MongoUtils.idEq(step.id()), step, new ReplaceOptions().upsert(false));
        if (result.getMatchedCount() == 0) {
            throw new NotFoundException("Could not find step with id " + step.id());
        }
        // The query picks procedures holding a step with this id, and the array filter named
        // "step" replaces each matching element, so a procedure that lists the step twice gets
        // both copies replaced.
        procedures.updateMany(Filters.eq("steps.id", step.id()), Updates.set("steps.$[step]", step),
                new UpdateOptions().arrayFilters(List.of(Filters.eq("step.id", step.id()))));
        return step;
    }

    /** A step that procedures still use cannot be deleted. */
    public void delete(String id) {
        // Checked before removal, so a refused delete keeps both the document and its entity
        // registration.
        if (procedures.countDocuments(Filters.eq("steps.id", id)) > 0) {
            throw new IllegalStateException("Step " + id + " is still used by event procedures.");
        }
        mongoUtils.deleteById(id);
        entityRegistrar.unregisterEntity(id, EventProcedureGRNTypes.EVENT_PROCEDURE_STEP);
    }

    /** The parameters of the search behind the view (search or dashboard) with the given id. */
    public Set<Parameter> getViewParameters(String viewId, SearchUser searchUser) throws org.graylog2.database.NotFoundException {
        // This method throws the checked database NotFoundException, unlike the JAX-RS one used by
        // update.
        final ViewDTO view = viewService.get(viewId)
                .orElseThrow(() -> new org.graylog2.database.NotFoundException("Could not find view with id " + viewId));
        return searchDbService.get(view.searchId())
                .orElseThrow(() -> new org.graylog2.database.NotFoundException("Could not find search for view " + viewId))
                .parameters();
    }
}
