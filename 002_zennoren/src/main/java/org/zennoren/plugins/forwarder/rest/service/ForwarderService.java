/*
 * Defines the forwarder operations. Lookups by id or node id return a ForwarderResponse, the
 * paginated searches (one with an added state argument) take a permission predicate, and the
 * interface also covers create, update, delete and a fetch by a collection of ids. It also offers
 * a configuration fetch that takes no forwarder argument. Guice uses ForwarderServiceImpl unless
 * another binding is given.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.zennoren.plugins.forwarder.db.model.ForwarderConfigurationDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderServiceImpl;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;

@ImplementedBy(ForwarderServiceImpl.class)
public interface ForwarderService {
    ForwarderResponse get(final String id);

    ForwarderResponse getByNodeId(final String nodeId);

    PaginatedResponse<ForwarderDto> findPaginated(String query, int page, int perPage, SortOrder order, String sortField, Predicate<ForwarderDto> permissionsCheck);

    PaginatedResponse<ForwarderDto> findPaginatedWithState(String query, int page, int perPage, SortOrder order, String sortField, Predicate<ForwarderDto> permissionsCheck, String state);

    ForwarderDto create(CreateForwarderRequest request);

    ForwarderDto update(String id, UpdateForwarderRequest request);

    void delete(final String id);

    /**
     * Takes no arguments, so the configuration returned is not tied to one forwarder.
     */
    ForwarderConfigurationDto getConfiguration();

    List<ForwarderDto> getByIds(final Collection<String> ids);
}
