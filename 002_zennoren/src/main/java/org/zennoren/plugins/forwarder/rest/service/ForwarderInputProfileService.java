/*
 * Defines create, read, update, delete and paginated search for forwarder input profiles, with
 * Guice binding it to ForwarderInputProfileServiceImpl by default.
 */
package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import jakarta.ws.rs.BadRequestException;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputProfileServiceImpl;
import org.graylog2.rest.models.PaginatedResponse;

@ImplementedBy(ForwarderInputProfileServiceImpl.class)
public interface ForwarderInputProfileService {
    ForwarderInputProfileDto get(String id);

    List<ForwarderInputProfileDto> getByIds(Collection<String> ids);

    PaginatedResponse<ForwarderInputProfileDto> findPaginated(
            String query,
            int page,
            int perPage,
            Predicate<ForwarderInputProfileDto> permissionsCheck);

    ForwarderInputProfileDto create(CreateForwarderInputProfileRequest request);

    ForwarderInputProfileDto update(String id, UpdateForwarderInputProfileRequest request);

    /**
     * In the shown implementation this fails with BadRequestException while any forwarder still
     * uses the profile, and with NotFoundException when no profile has this id; otherwise the
     * profile's inputs are removed along with it.
     */
    void delete(String inputProfileId) throws BadRequestException;
}
