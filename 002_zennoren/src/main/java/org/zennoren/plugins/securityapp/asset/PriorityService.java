/*
 * Manages priority levels stored by DBPriorityService and keeps the priority numbers on assets
 * (through AssetService) and event definitions (through AssetEventDefinitionHandler) in step with
 * them. Creating a level shifts every existing value up by one and inserts the new level at 1.
 * Reordering maps old values to new ones across all three stores. Deleting a level sets assets at
 * that value to 0, removes it from event definitions and renumbers the remaining levels through
 * updatePriorities. Renaming changes only the stored text.
 */
package org.zennoren.plugins.securityapp.asset;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventDefinitionHandler;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.StringUtils;

public class PriorityService {
    private final DBPriorityService dbPriorityService;
    private final AssetService assetService;

    private final AssetEventDefinitionHandler assetEventDefinitionHandler;

    @Inject
    public PriorityService(DBPriorityService dbPriorityService,
                           AssetService assetService,
                           final AssetEventDefinitionHandler assetEventDefinitionHandler) {
        this.dbPriorityService = dbPriorityService;
        this.assetService = assetService;
        this.assetEventDefinitionHandler = assetEventDefinitionHandler;
    }

    public PaginatedList<Priority> findPaginated(final String query, final int page, final int perPage, SortOrder order,
                                                 final String sortByField, final Predicate<Priority> filter) {
        // The SortOrder is turned into a BSON sort on sortByField before the database query.
        return dbPriorityService.findPaginated(query, page, perPage, order.toBsonSort(sortByField), filter);
    }

    public Priority create(final String value) {
        final Optional<Priority> existingValue = dbPriorityService.getByText(value);
        if (existingValue.isPresent()) {
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }
        // Every existing value, in all three stores, moves up by one before the new level is
        // saved, so it does not collide with an existing level at 1.
        dbPriorityService.incrementAll();
        assetService.incrementAllPriorities();
        assetEventDefinitionHandler.incrementAllPriorities();
        return dbPriorityService.save(Priority.builder().priority(1).text(value).build());
    }

    public Priority update(final String id, final String value) {
        final Priority existingPriority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to update"));

        final Optional<Priority> priorityByText = dbPriorityService.getByText(value);
        if (priorityByText.isPresent()) {
            // Renaming to the current text returns the stored priority without a write; the same
            // text on a different id is rejected.
            if (id.equals(priorityByText.get().id())) {
                return existingPriority;
            }
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }

        dbPriorityService.updateText(id, value);
        // Built from the earlier read with the new text, not read again after the update.
        return existingPriority.toBuilder()
                .text(value)
                .build();
    }

    public void updatePriorities(PrioritizeRequest updatedPriorities) {
        try (final Stream<Priority> prioritiesStream = dbPriorityService.streamAllOrdered()) {
            final List<Priority> existingPriorities = prioritiesStream.toList();
            // The request must list exactly as many priorities as are stored, and each stored id
            // must appear in it, or the request is rejected.
            if (existingPriorities.size() != updatedPriorities.priorities().size()) {
                throw new BadRequestException("");
            }
            //match existing priorities which are changing with update priorities
            final Map<Integer, Priority> updatedPriorityValues = existingPriorities.stream()
                    .filter(p -> {
                        final Priority newPriority = updatedPriorities.priorities().stream()
                                .filter(u -> Objects.equals(u.id(), p.id())).findFirst()
                                .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."));
                        // Only priorities whose value changes are kept, keyed by their old value.
                        // For example, stored A=1 and B=2 with a request of A=2 and B=1 gives {1:
                        // A at 2, 2: B at 1}.
                        return p.priority() != newPriority.priority();
                    })
                    .collect(Collectors.toMap(Priority::priority, p -> updatedPriorities.priorities().stream()
                            .filter(u -> Objects.equals(u.id(), p.id())).findFirst()
                            .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority.")
                            )));

            //pull the list of assets currently at the priority value being updated
            final Map<String, Integer> assetsToUpdate = new HashMap<>();
            // All asset ids are collected by old value before any write. In a swap, assets moved
            // from 1 to 2 are therefore not picked up again and moved back when value 2 is
            // processed.
            for (Map.Entry<Integer, Priority> entry : updatedPriorityValues.entrySet()) {
                final Integer oldValue = entry.getKey();
                final Priority newPriority = entry.getValue();
                try (final Stream<String> assetIds = assetService.streamIdsWithPriority(oldValue)) {
                    assetIds.forEach(id -> assetsToUpdate.put(id, newPriority.priority()));
                }
            }

            //update db
            updatedPriorityValues.forEach((oldValue, newPriority) -> {
                // Stored priorities take their new values; assets and event definitions are then
                // updated from the maps built above.
                dbPriorityService.updatePriority(newPriority.id(), newPriority.priority());
            });

            // swap priority values on assets and event definitions
            assetsToUpdate.forEach(assetService::updatePriority);
            assetEventDefinitionHandler.updatePriorities(updatedPriorityValues);
        }
    }

    public void delete(String id) {
        final Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to delete"));
        // Assets at the deleted value drop to 0.
        try (final Stream<String> assetsWithPriority = assetService.streamIdsWithPriority(priority.priority())) {
            //set the priority value to 0 for all assets
            assetsWithPriority.forEach(invId -> assetService.updatePriority(invId, 0));
        }
        // The priority is removed from event definitions and from storage before renumbering, so
        // getAll returns only the remaining levels.
        assetEventDefinitionHandler.removePriority(priority.priority());
        //delete the value
        dbPriorityService.delete(id);
        //re-sort all and update all elements of the list
        final List<Priority> all = getAll();
        // Renumbers by position in stored order: the first of n levels gets n and the last gets 1,
        // so three remaining levels become 3, 2, 1. updatePriorities then moves only the assets
        // and event definitions whose value changed.
        final List<Priority> orderedPriorities = all.stream().map(p -> p.toBuilder().priority(all.size() - all.indexOf(p)).build()).toList();
        this.updatePriorities(new PrioritizeRequest(orderedPriorities));
    }

    public List<Priority> getAll() {
        // The database stream is closed once it has been collected into a list.
        try (final Stream<Priority> stream = dbPriorityService.streamAllOrdered()) {
            return stream.toList();
        }
    }
}
