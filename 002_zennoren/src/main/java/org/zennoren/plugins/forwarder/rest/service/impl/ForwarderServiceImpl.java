/*
 * Manages forwarder records: lookup by id or node id, filtered paging, creation, update, deletion,
 * and the configuration handed to forwarders. Reads resolve through DBForwarderService, and
 * results are enriched with a context map built by ForwarderContextService under the key
 * "forwarder". Create and update check any referenced input profile through
 * DBForwarderInputProfileService. Changing a forwarder away from an assigned profile resets its
 * requested state changes, and deleting a forwarder clears all of its states in
 * DBForwarderInputStatesService. Creation translates a duplicate-key database error into a
 * BadRequestException that mentions node_id.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.zennoren.plugins.forwarder.ForwarderContextService;
import org.zennoren.plugins.forwarder.ForwarderServiceConfiguration;
import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderConfigurationDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.responses.ForwarderResponse;
import org.zennoren.plugins.forwarder.rest.service.ForwarderService;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ForwarderServiceImpl implements ForwarderService {
    private final DBForwarderService dbForwarderService;
    private final DBForwarderInputProfileService dbForwarderInputProfileService;
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final ForwarderContextService forwarderContextService;
    private final ForwarderServiceConfiguration configuration;
    /**
     * Injected by the name forwarder_service_autostart and only echoed back in getConfiguration.
     */
    private final boolean forwarderServiceAutostart;

    @Inject
    public ForwarderServiceImpl(DBForwarderService dbForwarderService,
                                DBForwarderInputProfileService dbForwarderInputProfileService,
                                DBForwarderInputStatesService dbForwarderInputStatesService,
                                ForwarderContextService forwarderContextService,
                                ForwarderServiceConfiguration configuration,
                                @Named("forwarder_service_autostart") boolean forwarderServiceAutostart) {
        this.dbForwarderService = dbForwarderService;
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.forwarderContextService = forwarderContextService;
        this.configuration = configuration;
        this.forwarderServiceAutostart = forwarderServiceAutostart;
    }


    @Override
    public ForwarderResponse get(String id) {
        // findForwarder throws NotFoundException for an unknown id; the context map is built from
        // a one-element collection holding just this forwarder.
        final ForwarderDto forwarder = findForwarder(id);
        return ForwarderResponse.create(forwarder, createContextMap(Collections.singleton(forwarder)));
    }

    @Override
    public ForwarderResponse getByNodeId(String id) {
        // Looks up by node id rather than database id; a miss reuses the generic "Could not find
        // Forwarder" message, followed by the node id.
        final ForwarderDto forwarder = findForwarderByNodeId(id);
        return ForwarderResponse.create(forwarder, createContextMap(Collections.singleton(forwarder)));
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginated(String query,
                                                         int page,
                                                         int perPage,
                                                         SortOrder order,
                                                         String sortBy,
                                                         Predicate<ForwarderDto> filter) {
        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter);
        // The page itself is the collection passed to createContextMap, so the context covers only
        // the forwarders on this page.
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    /**
     * Matching is case-insensitive, so "connected" maps to State.CONNECTED; a string that names no
     * state yields a predicate accepting every forwarder instead of an error.
     */
    Predicate<ForwarderDto> filterByState(String state) {
        try {
            final ForwarderDto.State forwarderState = ForwarderDto.State.valueOf(state.toUpperCase(Locale.ENGLISH));
            return forwarder -> forwarder.state() == forwarderState;
        } catch (IllegalArgumentException e) {
            return forwarder -> true;
        }
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginatedWithState(String query,
                                                                  int page,
                                                                  int perPage,
                                                                  SortOrder order,
                                                                  String sortBy,
                                                                  Predicate<ForwarderDto> filter,
                                                                  String state) {
        final Predicate<ForwarderDto> filterByState = filterByState(state);

        // The caller's filter and the state predicate are combined with AND, so a forwarder must
        // pass both; with an unrecognized state the result matches findPaginated.
        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter.and(filterByState));
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    @Override
    public ForwarderDto create(CreateForwarderRequest request) {
        ForwarderDto.Builder builder = ForwarderDto.builder();
        // lastSeenAt and createdAt each take their own now() reading in UTC.
        builder.title(request.title())
                .description(request.description())
                .nodeId(request.nodeId())
                .hostname(request.hostname())
                .lastSeenAt(DateTime.now(DateTimeZone.UTC))
                .createdAt(DateTime.now(DateTimeZone.UTC))
                // Default the state to disconnected
                .state(ForwarderDto.State.DISCONNECTED);

        // The optional profile is validated before saving, so a missing profile aborts creation
        // with a 404 and nothing is written.
        setInputProfileProps(builder, request.inputProfileId());

        try {
            return dbForwarderService.save(builder.build());
        } catch (MongoException e) {
            // Any duplicate-key error is reported as a node_id clash with a 400; every other
            // MongoException is rethrown unchanged.
            if (MongoUtils.isDuplicateKeyError(e)) {
                String message = String.format(Locale.ENGLISH,
                        "A Forwarder already exists with node_id [%s]. Please specify a different node_id.",
                        request.nodeId());
                throw new BadRequestException(message, e);
            }
            throw e;
        }
    }

    private void setInputProfileProps(ForwarderDto.Builder builder, Optional<String> inputProfileIdOptional) {
        // When the Optional is empty, nothing is checked or set; when it is present, the profile
        // must exist or NotFoundException is thrown from inside the lambda.
        inputProfileIdOptional.ifPresent(id -> {
            if (dbForwarderInputProfileService.get(id).isEmpty()) {
                throw new NotFoundException("Could not find Input Profile " + id);
            }
            builder.inputProfileId(Optional.of(id));
        });
    }

    @Override
    public ForwarderDto update(String id, UpdateForwarderRequest request) {
        final ForwarderDto forwarderDto = findForwarder(id);
        // The previous profile id is captured before the builder replaces it, because the reset
        // decision after saving compares against it.
        final Optional<String> previouslyAssignedInputProfile = forwarderDto.inputProfileId();

        // nodeId, state and timestamps carry over from the stored record; only title, description,
        // hostname and profile come from the request.
        final ForwarderDto.Builder updatedBuilder = forwarderDto.toBuilder()
                .title(request.title())
                .description(request.description())
                .hostname(request.hostname())
                .inputProfileId(request.inputProfileId());

        // Confirms that a newly given profile exists before the save below; on failure nothing is
        // written.
        setInputProfileProps(updatedBuilder, request.inputProfileId());

        final ForwarderDto updatedForwarder = dbForwarderService.save(updatedBuilder.build());

        // The reset runs only when a profile was assigned before and the saved one differs: going
        // from "a" to "b" or from "a" to none resets, while going from none to "a" does not.
        if (previouslyAssignedInputProfile.isPresent() && !previouslyAssignedInputProfile.equals(updatedForwarder.inputProfileId())) {
            dbForwarderInputStatesService.resetRequestedStateChangePerForwarder(updatedForwarder.id());
        }

        return updatedForwarder;
    }

    @Override
    public void delete(String id) {
        // delete returns false when nothing was removed; states are cleared only after a
        // successful delete.
        if (!dbForwarderService.delete(id)) {
            throw new NotFoundException("Could not find Forwarder " + id);
        }
        dbForwarderInputStatesService.clearAllStatesForForwarder(id);
    }

    @Override
    public List<ForwarderDto> getByIds(Collection<String> ids) {
        return dbForwarderService.getByIds(ids);
    }

    @Override
    public ForwarderConfigurationDto getConfiguration() {
        // Combines the UI hostname and TLS settings from ForwarderServiceConfiguration with the
        // injected autostart flag.
        return ForwarderConfigurationDto.Builder.create()
                .serverHostname(configuration.getUiServerHostname())
                .grpcEnableTls(configuration.getUiGrpcEnableTls())
                .forwarderServiceAutostart(forwarderServiceAutostart)
                .build();
    }

    private ForwarderDto findForwarder(String id) {
        final Optional<ForwarderDto> forwarderDtoOptional = dbForwarderService.get(id);
        return forwarderDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Forwarder " + id));
    }

    private ForwarderDto findForwarderByNodeId(String nodeId) {
        final Optional<ForwarderDto> forwarderDtoOptional = dbForwarderService.getForNodeId(nodeId);
        return forwarderDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Forwarder " + nodeId));
    }
    /**
     * Wraps the context that forwarderContextService computes for the given forwarders in an
     * immutable map under the single key "forwarder".
     */
    private Map<String, Object> createContextMap(Collection<ForwarderDto> forwarders) {
        return ImmutableMap.of("forwarder", forwarderContextService.contextFor(forwarders));
    }
}
