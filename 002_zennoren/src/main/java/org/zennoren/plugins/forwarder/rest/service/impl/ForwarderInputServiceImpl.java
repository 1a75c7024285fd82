/*
 * Validates, stores and removes forwarder input definitions that belong to input profiles, with
 * persistence handled by DBForwarderInputService. Profile-scoped operations first confirm that the
 * input profile exists through DBForwarderInputProfileService, and throw NotFoundException when it
 * does not. Create and update also instantiate the requested input type through
 * MessageInputFactory, which lets them reject unknown or forwarder-incompatible types with
 * BadRequestException. Updates merge the stored configuration with the incoming one and increment
 * the version. Deletion resets pending requested state changes for the input in
 * DBForwarderInputStatesService.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bson.conversions.Bson;
import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.graylog2.database.PaginatedList;
import org.graylog2.inputs.encryption.EncryptedInputConfigs;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.inputs.MessageInputFactory;
import org.graylog2.shared.inputs.NoSuchInputTypeException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Holds no state of its own beyond the four injected collaborators; every read and write goes
 * through the database services.
 */
public class ForwarderInputServiceImpl implements ForwarderInputService {
    private final DBForwarderInputService dbForwarderInputService;
    private final DBForwarderInputProfileService dbForwarderInputProfileService;
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final MessageInputFactory messageInputFactory;

    @Inject
    public ForwarderInputServiceImpl(DBForwarderInputService dbForwarderInputService,
                                     DBForwarderInputProfileService dbForwarderInputProfileService,
                                     DBForwarderInputStatesService dbForwarderInputStatesService,
                                     MessageInputFactory messageInputFactory) {
        this.dbForwarderInputService = dbForwarderInputService;
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.messageInputFactory = messageInputFactory;
    }

    @Override
    public ForwarderInputDto get(String inputProfileId, String id) {
        // Only the profile's existence is checked here; the input is then looked up by its id
        // alone, and an absent result becomes a 404.
        validateInputProfile(inputProfileId);
        final Optional<ForwarderInputDto> forwarderInputDto = dbForwarderInputService.get(id);
        return forwarderInputDto.orElseThrow(() -> new NotFoundException("Could not find Forwarder Input " + id));
    }

    /**
     * Unlike the profile-scoped overload, this one neither validates a profile nor throws; an
     * unknown id yields an empty Optional.
     */
    @Override
    public Optional<ForwarderInputDto> get(String id) {
        return dbForwarderInputService.get(id);
    }

    @Override
    public Optional<String> getIdByTitle(String title) {
        return dbForwarderInputService.getIdByTitle(title);
    }

    @Override
    public PaginatedResponse<ForwarderInputDto> findPaginatedForInputProfile(String inputProfileId,
                                                                             String query,
                                                                             int page,
                                                                             int perPage,
                                                                             Predicate<ForwarderInputDto> permissionsCheck,
                                                                             Function<ForwarderInputDto, ForwarderInputDto> forwarderInputMapper) {
        // The profile check runs before the query, so an unknown profile produces
        // NotFoundException instead of an empty page.
        validateInputProfile(inputProfileId);
        return dbForwarderInputService.paginatedForInputProfile(inputProfileId, query, page, perPage, permissionsCheck, forwarderInputMapper);
    }

    @Override
    public PaginatedResponse<ForwarderInputDto> findPaginatedAll(String query,
                                                                 int page,
                                                                 int perPage,
                                                                 Predicate<ForwarderInputDto> permissionsCheck,
                                                                 Function<ForwarderInputDto, ForwarderInputDto> forwarderInputMapper) {
        // No profile check here; the permission predicate and the mapper are both handed unchanged
        // to dbForwarderInputService.all.
        return dbForwarderInputService.all(query, page, perPage, permissionsCheck, forwarderInputMapper);
    }

    @Override
    public PaginatedList<ForwarderInputDto> findPaginatedAll(Bson dbQuery,
                                                             String sortField,
                                                             SortOrder sortOrder,
                                                             int page,
                                                             int perPage,
                                                             Predicate<ForwarderInputDto> permissionsCheck,
                                                             Function<ForwarderInputDto, ForwarderInputDto> forwarderInputMapper) {
        // This variant takes a prebuilt Bson filter plus a sort field and order, and returns a
        // PaginatedList rather than a PaginatedResponse.
        return dbForwarderInputService.allPaged(dbQuery, sortField, sortOrder, page, perPage, permissionsCheck, forwarderInputMapper);
    }

    @Override
    public ForwarderInputDto create(String inputProfileId, CreateForwarderInputRequest request) {
        // The profile is validated before the type, so a request with both a missing profile and a
        // bad type reports the missing profile (404) rather than the type (400).
        validateInputProfile(inputProfileId);
        validateInputType(request);

        // createdAt is stamped in UTC at creation time; id and version are not set by this builder
        // chain.
        final ForwarderInputDto forwarderInput = ForwarderInputDto.builder()
                .title(request.title())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .inputProfileId(inputProfileId)
                .configuration(request.configuration())
                .type(request.type())
                .build();

        // Returns the object that save hands back rather than the locally built instance.
        return dbForwarderInputService.save(forwarderInput);
    }

    @Override
    public ForwarderInputDto update(String inputProfileId, String id, CreateForwarderInputRequest request) {
        validateInputProfile(inputProfileId);
        validateInputType(request);

        final Optional<ForwarderInputDto> forwarderInputDtoOptional = dbForwarderInputService.get(id);
        // The stored input is required because its configuration and version feed the merge and
        // the version bump below.
        final ForwarderInputDto forwarderInputDto = forwarderInputDtoOptional
                .orElseThrow(() -> new NotFoundException("Could not find Forwarder Input " + id));

        // The stored and requested configurations are combined through EncryptedInputConfigs.merge
        // instead of the request map being stored as is; the type check above ran against the raw
        // request configuration, before this merge.
        final Map<String, Object> mergedConfiguration = EncryptedInputConfigs.merge(
                forwarderInputDto.configuration(),
                request.configuration()
        );

        // Fields not overridden here, such as inputProfileId and createdAt, carry over from the
        // stored input; the version increases by one, so a stored version 3 is saved as 4.
        final ForwarderInputDto updatedInput = forwarderInputDto.toBuilder()
                .title(request.title())
                .type(request.type())
                .version(forwarderInputDto.version() + 1)
                .configuration(mergedConfiguration)
                .build();

        return dbForwarderInputService.save(updatedInput);
    }

    @Override
    public void delete(String inputProfileId, String id) {
        validateInputProfile(inputProfileId);
        // delete returns a count of removed records; 0 means the id matched nothing.
        final int deleted = dbForwarderInputService.delete(id);
        if (deleted == 0) {
            throw new NotFoundException("Could not find Forwarder Input " + id);
        }
        // Requested state changes are reset only after a successful delete, so a not-found id
        // leaves state records untouched.
        dbForwarderInputStatesService.resetRequestedStateChangePerInput(id);
    }

    /**
     * Shared guard for the profile-scoped operations that turns an absent profile into
     * NotFoundException (HTTP 404).
     */
    private void validateInputProfile(String inputProfileId) {
        if (dbForwarderInputProfileService.get(inputProfileId).isEmpty()) {
            throw new NotFoundException("Could not find Input Profile " + inputProfileId);
        }
    }

    /**
     * Builds a MessageInput only as a probe; the instance is discarded once the compatibility
     * check has run.
     */
    private void validateInputType(CreateForwarderInputRequest request) {
        final MessageInput messageInput;
        try {
            // The raw request configuration is wrapped in a Configuration so that the factory can
            // construct an input of the requested type.
            messageInput = messageInputFactory.create(request.type(), new Configuration(request.configuration()));
        } catch (NoSuchInputTypeException e) {
            // Unknown type names become a 400 that echoes the type; for example, type "foo" gives
            // "Unknown input type <foo>.".
            throw new BadRequestException(f("Unknown input type <%s>.", request.type()));
        }
        // A known type can still be refused if it reports that it cannot run on a forwarder.
        if (!messageInput.isForwarderCompatible()) {
            throw new BadRequestException(f(
                    "Input of type <%s> can't be run on a Forwarder. Please create this input as a regular input.",
                    request.type()));
        }
    }
}
