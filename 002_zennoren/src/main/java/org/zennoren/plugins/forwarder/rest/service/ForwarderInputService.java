/*
 * Defines how forwarder inputs are looked up, listed, created, updated and deleted, bound by
 * default to ForwarderInputServiceImpl. Create, update, delete and the two-id lookup are scoped to
 * a forwarder id, while the other lookups go by input id or title alone. The paginated listings
 * take a permission predicate and a mapper from input to input.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputServiceImpl;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;

@ImplementedBy(ForwarderInputServiceImpl.class)
public interface ForwarderInputService {
    ForwarderInputDto get(String forwarderId, String id);

    /**
     * Returns an Optional, so a missing input is reported by emptiness rather than by the returned
     * object.
     */
    Optional<ForwarderInputDto> get(String id);

    Optional<String> getIdByTitle(String title);

    PaginatedResponse<ForwarderInputDto> findPaginatedForInputProfile(
            final String inputProfileId,
            final String query,
            final int page,
            final int perPage,
            final Predicate<ForwarderInputDto> permissionCheck,
            final Function<ForwarderInputDto, ForwarderInputDto> mapper
    );

    PaginatedResponse<ForwarderInputDto> findPaginatedAll(
            final String query,
            final int page,
            final int perPage,
            final Predicate<ForwarderInputDto> permissionCheck,
            final Function<ForwarderInputDto, ForwarderInputDto> mapper
    );

    /**
     * Unlike the other findPaginatedAll, this takes a raw Bson filter and a sort order and returns
     * a PaginatedList rather than a PaginatedResponse.
     */
    PaginatedList<ForwarderInputDto> findPaginatedAll(
            final Bson filters,
            final String query,
            final SortOrder order,
            final int page,
            final int perPage,
            final Predicate<ForwarderInputDto> permissionCheck,
            final Function<ForwarderInputDto, ForwarderInputDto> mapper
    );

    ForwarderInputDto create(String forwarderId, CreateForwarderInputRequest request);

    /**
     * Update reuses the create request type, so the same fields are supplied for both.
     */
    ForwarderInputDto update(String forwarderId, String inputId, CreateForwarderInputRequest request);

    void delete(String forwarderId, String inputId);
}
