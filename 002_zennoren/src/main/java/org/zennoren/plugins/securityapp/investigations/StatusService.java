/*
 * Manages the named investigation statuses: creating, renaming, deleting, paging and choosing a
 * default. Investigations store the status text itself, since getWithStatus and updateStatus take
 * the string. Renames and deletes therefore first find the affected investigations by the old text
 * and then rewrite them. The status "Closed" can be neither renamed nor deleted. The default is
 * kept as an id in the shared investigations config, and responseListOf marks it on each page.
 */
package org.zennoren.plugins.securityapp.investigations;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.zennoren.plugins.securityapp.investigations.rest.StatusResponse;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;

import static org.graylog2.shared.utilities.StringUtils.f;

public class StatusService {

    private final DBStatusService dbStatusService;
    private final InvestigationService investigationService;

    @Inject
    public StatusService(DBStatusService dbStatusService, InvestigationService investigationService) {
        this.dbStatusService = dbStatusService;
        this.investigationService = investigationService;
    }

    public Status create(String value) {
        final Optional<Status> existingStatus = dbStatusService.getByValue(value);

        // Status values are unique, so a duplicate is refused with a 400.
        if (existingStatus.isPresent()) {
            throw new BadRequestException(f("Status '%s' already exists", value));
        } else {
            return dbStatusService.save(Status.builder().status(value).build());
        }
    }

    public PaginatedList<StatusResponse> findPaginated(String query,
                                                       int page,
                                                       int perPage,
                                                       SortOrder order,
                                                       String sortByField,
                                                       Predicate<Status> filter) {
        // Unlike the priority service, the sort order and field go to the storage layer
        // unconverted.
        return responseListOf(dbStatusService.findPaginated(query, page, perPage, order, sortByField, filter));
    }

    public Status update(String id, String value) {
        final Status existingStatus = dbStatusService.get(id).orElseThrow(() -> new NotFoundException("Unable to find status to update"));

        // The check compares the stored text exactly, including case, and throws
        // IllegalArgumentException rather than a JAX-RS exception.
        if ("Closed".equals(existingStatus.status())) {
            throw new IllegalArgumentException("Cannot edit the status 'Closed'");
        }

        final Optional<Status> statusByValue = dbStatusService.getByValue(value);
        // Renaming to the value this id already holds returns the stored status without writing.
        // Any other holder of that value blocks the rename.
        if (statusByValue.isPresent()) {
            if (!id.equals(statusByValue.get().id())) {
                throw new BadRequestException(f("Status '%s' already exists", value));
            } else {
                return existingStatus;
            }
        } else {
            // Affected investigations are collected by the old text before the rename is written,
            // because afterwards no status holds that text. For example, renaming "Open" to
            // "Triage" moves every investigation on "Open" to "Triage".
            final List<String> investigationsWithStatus = investigationService.getWithStatus(existingStatus.status());
            final Status status = dbStatusService.update(id, value);
            investigationsWithStatus.forEach(invId -> investigationService.updateStatus(invId, value));
            return status;
        }
    }

    public boolean delete(String id) {
        final Status status = dbStatusService.get(id).orElseThrow(() -> new NotFoundException("Unable to find status to delete"));
        // Uses the same guard as update, so "Closed" always survives.
        if ("Closed".equals(status.status())) {
            throw new IllegalArgumentException("Cannot delete the status 'Closed'");
        }

        final List<String> investigationsWithStatus = investigationService.getWithStatus(status.status());
        if (!investigationsWithStatus.isEmpty()) {
            // Investigations on the deleted status are left with an empty status string.
            investigationsWithStatus.forEach(invId -> investigationService.updateStatus(invId, ""));
        }
        // Returns true only when exactly one document was removed.
        return dbStatusService.delete(id) == 1;
    }

    public Status setDefault(String id) {
        final Status status = dbStatusService.get(id).orElseThrow(() -> new NotFoundException("Unable to find status to update"));
        final InvestigationsConfig config = investigationService.getConfig();
        // Stores the id as the config's default; other config fields are kept through toBuilder.
        investigationService.updateConfig(config.toBuilder().defaultStatusId(status.id()).build());

        return status;
    }

    public void removeDefault() {
        final InvestigationsConfig config = investigationService.getConfig();
        investigationService.updateConfig(config.toBuilder().defaultStatusId(null).build());
    }

    private PaginatedList<StatusResponse> responseListOf(PaginatedList<Status> statuses) {
        // Reads the default once for the whole page. Paging values and the optional grand total,
        // null when absent, are copied from the input.
        final String defaultStatusId = investigationService.getConfig().defaultStatusId();
        final List<StatusResponse> responses = statuses.stream()
                .map(s -> StatusResponse.Builder
                        .fromStatus(s)
                        .isDefault(Objects.equals(s.id(), defaultStatusId))
                        .build()
                ).toList();

        return new PaginatedList<>(responses, statuses.pagination().total(), statuses.pagination().page(), statuses.pagination().perPage(), statuses.grandTotal().orElse(null));
    }
}
