/*
 * Serves forwarder records to the REST layer: it looks them up, pages through them, creates,
 * updates and deletes them, and reports the UI server settings. Lookups by id or node id throw
 * NotFoundException when nothing is stored. Single and paged responses carry a context map that
 * ForwarderContextService builds for exactly the forwarders returned. Create and update check that
 * any requested input profile exists before saving. Update and delete also touch the stored input
 * states: a changed profile resets requested state changes, and a successful delete clears all
 * states for that forwarder.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import com.google.common.collect.ImmutableMap;
import com.mongodb.MongoException;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.Collection;
import java.util.Collections;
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

    @Inject
    public ForwarderServiceImpl(DBForwarderService dbForwarderService,
                                DBForwarderInputProfileService dbForwarderInputProfileService,
                                DBForwarderInputStatesService dbForwarderInputStatesService,
                                ForwarderContextService forwarderContextService,
                                ForwarderServiceConfiguration configuration) {
        this.dbForwarderService = dbForwarderService;
        this.dbForwarderInputProfileService = dbForwarderInputProfileService;
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.forwarderContextService = forwarderContextService;
        this.configuration = configuration;
    }

    @Override
    public ForwarderResponse get(String id) {
        final ForwarderDto forwarder = findForwarder(id);

        // The context map covers only this one forwarder, so the response has the same shape as
        // the list calls.
        return ForwarderResponse.create(forwarder, createContextMap(Collections.singleton(forwarder)));
    }

    @Override
    public ForwarderResponse getByNodeId(String id) {
        final ForwarderDto forwarder = findForwarderByNodeId(id);

        return ForwarderResponse.create(forwarder, createContextMap(Collections.singleton(forwarder)));
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginated(String query, int page, int perPage,
                                                         SortOrder order, String sortBy,
                                                         Predicate<ForwarderDto> filter) {

        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter);
        // Context is built from the returned page, so it covers only the forwarders on that page.
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    Predicate<ForwarderDto> filterByState(String state) {

        try {
            // Matching ignores case and uses the English locale, so upper-casing does not depend
            // on the server's default locale; for example "disconnected" becomes DISCONNECTED.
            final ForwarderDto.State forwarderState =  ForwarderDto.State.valueOf(state.toUpperCase(Locale.ENGLISH));
            return (forwarderDto) -> forwarderDto.state() == forwarderState;
        } catch (IllegalArgumentException iExpt) {
            // A name that matches no state yields a filter that keeps everything, so an unknown
            // state value lists all forwarders instead of failing.
            return (forwarderDto) -> true;
        }
    }

    @Override
    public PaginatedResponse<ForwarderDto> findPaginatedWithState(String query, int page, int perPage,
                                                                SortOrder order, String sortBy,
                                                                Predicate<ForwarderDto> filter,
                                                                String filterState) {

        final var filterByState = filterByState(filterState);

        // The caller's filter and the state filter are joined with and, so a forwarder must pass
        // both.
        final PaginatedList<ForwarderDto> paginatedList = dbForwarderService.allFiltered(query, page, perPage, order, sortBy, filter.and(filterByState));
        return PaginatedResponse.create("forwarders", paginatedList, createContextMap(paginatedList));
    }

    @Override
    public ForwarderDto create(CreateForwarderRequest request) {
        final var builder = ForwarderDto.builder();
        // New forwarders always start DISCONNECTED; the two timestamps come from separate now
        // calls and may differ slightly.
        builder
                .title(request.title())
                .description(request.description())
                .nodeId(request.nodeId())
                .hostname(request.hostname())
                .lastSeenAt(DateTime.now(DateTimeZone.UTC))
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .state(ForwarderDto.State.DISCONNECTED);


        // Runs before save, so a missing input profile throws NotFoundException and nothing is
        // stored.
        setInputProfileProps(builder, request.inputProfileId());

        try {
            return dbForwarderService.save(builder.build());
        } catch (MongoException e) {
            // Only a duplicate-key error is turned into a 400, worded as a node id clash; any
            // other Mongo failure is rethrown unchanged.
            if (MongoUtils.isDuplicateKeyError(e)) {
                final String message = String.format(Locale.ENGLISH,
                        "A Forwarder already exists with node_id [%s]. Please specify a different node_id.",
                        request.nodeId());
                throw new BadRequestException(message, e);
            }

            throw e;
        }
    }

    private void setInputProfileProps(ForwarderDto.Builder builder, Optional<String> inputProfileIdOptional) {
        inputProfileIdOptional.ifPresent(id -> {

            // Only existence is checked; the id is then set wrapped in an Optional.
            if (dbForwarderInputProfileService.get(id).isEmpty()) {
                throw new NotFoundException("Could not find Input Profile " + id);
            }

            builder.inputProfileId(Optional.of(id));

        });

    }

    @Override
    public ForwarderDto update(String id, UpdateForwarderRequest request) {
        final ForwarderDto forwarderDto = findForwarder(id);

        // Read before the builder overwrites it, so the old and new assignments can be compared
        // after saving.
        final Optional<String> previouslyAssignedInputProfile = forwarderDto.inputProfileId();

        // Fields not in the request, such as node id, state and timestamps, keep their stored
        // values. An empty inputProfileId in the request clears the assignment, while a present
        // one is then validated.
        final var updatedBuilder = forwarderDto.toBuilder()
                .title(request.title())
                .description(request.description())
                .hostname(request.hostname())
                .inputProfileId(request.inputProfileId());

        setInputProfileProps(updatedBuilder, request.inputProfileId());

        final ForwarderDto updatedForwarder = dbForwarderService.save(updatedBuilder.build());

        // A previously assigned input profile was changed: reset the requested state changes of this forwarder
        if (previouslyAssignedInputProfile.isPresent() &&
                !previouslyAssignedInputProfile.equals(updatedForwarder.inputProfileId()))
        {
            // For example, a change from profile A to B or from A to none triggers the reset; none
            // to A, or A kept as A, does not.
            dbForwarderInputStatesService.resetRequestedStateChangePerForwarder(updatedForwarder.id());
        }

        return updatedForwarder;
    }

    @Override
    public void delete(String id) {
        // When delete returns false, no record was removed; throwing here also skips the state
        // cleanup, so states are cleared only for a forwarder that existed.
        if (!dbForwarderService.delete(id)) {
            throw new NotFoundException("Could not find Forwarder " + id);

        }

        dbForwarderInputStatesService.clearAllStatesForForwarder(id);
    }

    @Override
    public ForwarderConfigurationDto getConfiguration() {

        // Built fresh on each call from the service configuration; null values are allowed and are
        // left out of the JSON.
        return ForwarderConfigurationDto.Builder
                .create()
                .serverHostname(configuration.getUiServerHostname())
                .grpcEnableTls(configuration.getUiGrpcEnableTls())
                .build();
    }

    private ForwarderDto findForwarder(String id) {
        final Optional<ForwarderDto> forwarderDtoOptional = dbForwarderService.get(id);
        // An absent record becomes a 404 that names the requested id.
        return forwarderDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Forwarder " + id));
    }

    private ForwarderDto findForwarderByNodeId(String nodeId) {
        final Optional<ForwarderDto> forwarderDtoOptional = dbForwarderService.getForNodeId(nodeId);
        // Looks up by node id rather than record id; the message shows the node id given.
        return forwarderDtoOptional.orElseThrow(() -> new NotFoundException("Could not find Forwarder " + nodeId));
    }

    private Map<String, Object> createContextMap(Collection<ForwarderDto> forwarders) {
        // ImmutableMap.of rejects null values, so contextFor must return a non-null result for
        // this to succeed.
        return ImmutableMap.of("forwarder", forwarderContextService.contextFor(forwarders));
    }

}
