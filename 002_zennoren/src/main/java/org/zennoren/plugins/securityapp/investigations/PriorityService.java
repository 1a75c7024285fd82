/*
 * Keeps the ordered list of investigation priorities and keeps every investigation's numeric
 * priority in step with it when entries are added, renumbered or deleted. Investigations hold the
 * priority's number rather than its id, as getWithPriority and updatePriority on
 * InvestigationService take an int. So create, updatePriorities and delete each change stored
 * priorities and the matching investigations together. The default priority is kept only as an id
 * in the shared investigations config. Listing methods add an isDefault flag to each entry.
 */
package org.zennoren.plugins.securityapp.investigations;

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

import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResponse;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;

import static org.graylog2.shared.utilities.StringUtils.f;

public class PriorityService {

    private final DBPriorityService dbPriorityService;
    private final InvestigationService investigationService;

    @Inject
    public PriorityService(DBPriorityService dbPriorityService, InvestigationService investigationService) {
        this.dbPriorityService = dbPriorityService;
        this.investigationService = investigationService;
    }

    public PaginatedList<PriorityResponse> findPaginated(String query,
                                                         int page,
                                                         int perPage,
                                                         SortOrder order,
                                                         String sortByField,
                                                         Predicate<Priority> filter) {
        // The caller's SortOrder is turned into a Bson sort on sortByField here. The resulting
        // page of stored priorities is then wrapped by responseListOf to add default flags.
        return responseListOf(dbPriorityService.findPaginated(query, page, perPage, order.toBsonSort(sortByField), filter));
    }

    public Priority create(String value) {
        final Optional<Priority> existingValue = dbPriorityService.getByText(value);

        // A text already in use is refused, so priority texts stay unique.
        if (existingValue.isPresent()) {
            throw new BadRequestException(f("Priority '%s' already exists", value));
        } else {
            // Both increment calls run before the save, so the numbers held by investigations are
            // shifted along with the stored priorities, and the new entry is then saved with value
            // 1.
            dbPriorityService.incrementAll();
            investigationService.incrementAllPriorities();
            return dbPriorityService.save(Priority.builder().priority(1).text(value).build());
        }

    }

    public Priority update(String id, String value) {
        final Priority existingPriority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to update"));

        final Optional<Priority> priorityByText = dbPriorityService.getByText(value);
        // If the text already belongs to this same id, nothing is written and the stored priority
        // is returned unchanged. If it belongs to another id, the rename is refused.
        if (priorityByText.isPresent()) {
            if (!id.equals(priorityByText.get().id())) {
                throw new BadRequestException(f("Priority '%s' already exists", value));
            } else {
                return existingPriority;
            }
        } else {
            // Only the text changes, and investigations refer to the number, so none of them need
            // updating. The returned copy is built locally from the value already read rather than
            // read again.
            dbPriorityService.updateText(id, value);
            return existingPriority.toBuilder().text(value).build();
        }

    }

    public void updatePriorities(PrioritizeRequest request) {
        final List<Priority> existingPriorities;
        try (Stream<Priority> stream = dbPriorityService.streamAllOrdered()) {
            existingPriorities = stream.toList();
        }

        // The request must cover every stored priority. A count mismatch is refused before
        // anything is written.
        if (existingPriorities.size() != request.priorities().size()) {
            throw new BadRequestException("");
        }

        // Keeps only entries whose requested value differs from the stored one and keys them by
        // the old value, each mapped to the request's Priority with the same id. A stored id
        // missing from the request throws BadRequestException. Because keys are old values,
        // Collectors.toMap throws IllegalStateException if two stored priorities share a value.
        final Map<Integer, Priority> updatedPriorityValues = existingPriorities.stream().filter(existingPriority -> {
            final Priority newPriority = request.priorities().stream()
                    .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                    .findFirst()
                    .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."));
            return existingPriority.priority() != newPriority.priority();
        }).collect(Collectors.toMap(
                Priority::priority,
                existingPriority -> request.priorities().stream()
                        .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                        .findFirst()
                        .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority.")))
        );
        // All investigation lookups use old values and finish before any write. This matters for
        // swaps: with 1→2 and 2→1, updating one at a time would find the investigations just moved
        // to 2 again and move them back to 1. Keyed by investigation id, each investigation gets
        // its final value once.
        final Map<String, Integer> investigationsToUpdate = new HashMap<>();

        for (Map.Entry<Integer, Priority> entry : updatedPriorityValues.entrySet()) {
            final Integer oldValue = entry.getKey();
            final Priority newPriority = entry.getValue();
            final List<String> investigationIDs = investigationService.getWithPriority(oldValue);
            investigationIDs.forEach(id -> investigationsToUpdate.put(id, newPriority.priority()));
        }

        // Priority documents are written first, then the collected investigation changes are
        // applied.
        updatedPriorityValues.forEach((oldValue, newPriority) -> {
            dbPriorityService.updatePriority(newPriority.id(), newPriority.priority());
        });

        investigationsToUpdate.forEach(investigationService::updatePriority);
    }

    public void delete(String id) {
        final Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to delete"));

        final List<String> investigationsWithPriority = investigationService.getWithPriority(priority.priority());
        if (!investigationsWithPriority.isEmpty()) {
            // Investigations on the deleted priority get 0. Renumbering below starts at 1, so no
            // remaining priority takes 0, and updatePriorities leaves these investigations alone.
            investigationsWithPriority.forEach(invId -> investigationService.updatePriority(
                    invId,
                    0 // This is a signal that a priority has been set and later deleted
            ));
        }

        dbPriorityService.delete(id);

        final List<Priority> all;
        try (Stream<Priority> stream = dbPriorityService.streamAllOrdered()) {
            all = stream.toList();
        }

        // Renumbers the remaining priorities in stream order from the list size down to 1. For
        // example, if the stream yields values 4, 3, 1, they become 3, 2, 1.
        final List<Priority> orderedPriorities = all.stream()
                .map(p -> p.toBuilder().priority(all.size() - all.indexOf(p)).build())
                .toList();

        // Passing the full list satisfies the count check in updatePriorities, and only changed
        // values are written. In the example, investigations on 4 move to 3 and those on 3 move to
        // 2.
        updatePriorities(new PrioritizeRequest(orderedPriorities));
    }

    public Priority setDefault(String id) {
        final Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to update"));
        final InvestigationsConfig config = investigationService.getConfig();
        // Only the id is stored as the default; the other config fields are carried over through
        // toBuilder.
        investigationService.updateConfig(config.toBuilder().defaultPriorityId(priority.id()).build());

        return priority;
    }

    public void removeDefault() {
        final InvestigationsConfig config = investigationService.getConfig();
        // Clears the default id and keeps every other config field.
        investigationService.updateConfig(config.toBuilder().defaultPriorityId(null).build());
    }

    private PaginatedList<PriorityResponse> responseListOf(PaginatedList<Priority> priorities) {
        // The config is read once per page, and an entry is flagged when its id equals the default
        // id. Paging values are copied from the input, and a missing grand total becomes null.
        final String defaultPriorityId = investigationService.getConfig().defaultPriorityId();
        final List<PriorityResponse> responses = priorities.stream()
                .map(p -> PriorityResponse.Builder
                        .fromPriority(p)
                        .isDefault(Objects.equals(p.id(), defaultPriorityId))
                        .build()
                ).toList();
        return new PaginatedList<>(responses, priorities.pagination().total(), priorities.pagination().page(), priorities.pagination().perPage(), priorities.grandTotal().orElse(null));
    }

    public List<PriorityResponse> getAll() {
        final String defaultPriorityId = investigationService.getConfig().defaultPriorityId();
        // Unlike findPaginated, this returns every priority in stream order. Try-with-resources
        // closes the database stream once toList has drained it, and the null check means no entry
        // is flagged when no default is set.
        try (Stream<Priority> stream = dbPriorityService.streamAllOrdered()) {
            return stream
                    .map(p -> PriorityResponse.Builder
                            .fromPriority(p)
                            .isDefault(defaultPriorityId != null && defaultPriorityId.equals(p.id()))
                            .build())
                    .toList();
        }
    }
}
