/*
 * Manages forwarder input profiles, with DBForwarderInputProfileService holding the profiles; the
 * forwarder and forwarder-input stores are used only when deleting. get and update turn a missing
 * profile into NotFoundException, and create stamps a UTC creation time. delete refuses a profile
 * that any forwarder still uses, and otherwise removes that profile's inputs before the profile
 * itself.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputProfileRequest;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputProfileService;
import org.graylog2.rest.models.PaginatedResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ForwarderInputProfileServiceImpl implements ForwarderInputProfileService {
    private final DBForwarderInputProfileService dbForwarderInputProfileService;
    private final DBForwarderService dbForwarderService;
    private final DBForwarderInputService dbForwarderInputService;

    @Inject
    public ForwarderInputProfileServiceImpl(
            final DBForwarderInputProfileService dbForwarderInputProfileService,
            final DBForwarderService dbForwarderService,
            final DBForwarderInputService dbForwarderInputService
    ) {
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
        this.dbForwarderService = dbForwarderService;
        this.dbForwarderInputService = dbForwarderInputService;
    }

    @Override
    public ForwarderInputProfileDto get(String id) {
        final var inputProfileDtoOptional = dbForwarderInputProfileService.get(id);
        // A missing profile becomes NotFoundException, and its message carries the requested id.
        return inputProfileDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Input Profile " + id));
    }

    @Override
    public List<ForwarderInputProfileDto> getByIds(final Collection<String> ids) {
        return dbForwarderInputProfileService.getByIds(ids);
    }

    @Override
    public PaginatedResponse<ForwarderInputProfileDto> findPaginated(
            final String query,
            final int page,
            final int perPage,
            final Predicate<ForwarderInputProfileDto> permissionsCheck
    ) {
        // Query, paging and permission filtering are handed unchanged to the profile store.
        return dbForwarderInputProfileService.all(query, page, perPage, permissionsCheck);
    }

    @Override
    public ForwarderInputProfileDto create(final CreateForwarderInputProfileRequest request) {
        // Only title, description and a UTC creation time are set here; no id is given, and the
        // result of save is what gets returned.
        final ForwarderInputProfileDto inputProfile = ForwarderInputProfileDto.builder()
                .title(request.title())
                .description(request.description())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .build();
        return dbForwarderInputProfileService.save(inputProfile);
    }

    @Override
    public ForwarderInputProfileDto update(final String id, final UpdateForwarderInputProfileRequest request) {
        final var inputProfileDtoOptional = dbForwarderInputProfileService.get(id);
        // The same not-found rule as get applies before any change is built.
        var inputProfileDto = inputProfileDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Input Profile " + id));

        // toBuilder keeps every other field of the stored profile. For example, a profile created
        // with title A and later updated to title B keeps its original createdAt.
        final var updatedProfile = inputProfileDto.toBuilder()
                .title(request.title())
                .description(request.description())
                .build();

        return dbForwarderInputProfileService.save(updatedProfile);
    }

    @Override
    public void delete(final String inputProfileId) throws BadRequestException {
        // The usage check runs first, so a profile still in use keeps both itself and its inputs.
        if (dbForwarderService.isInputProfileUsed(inputProfileId)) {
            throw new BadRequestException(
                    "Can not delete input profile \"" + inputProfileId + "\". The input profile is still in use by at least one Forwarder.");
        }
        // This runs before the profile delete. So for an id with no profile, any inputs carrying
        // that input profile id are still removed before NotFoundException is thrown.
        dbForwarderInputService.deleteAllForInputProfileId(inputProfileId);

        // A false result from delete is taken to mean no profile had this id.
        if (!dbForwarderInputProfileService.delete(inputProfileId)) {
            throw new NotFoundException("Could not find Input Profile " + inputProfileId);
        }
    }
}
