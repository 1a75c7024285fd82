/*
 * Exposes forwarder input runtime states, hides them for forwarders that are not CONNECTED, and
 * records start and stop requests. Reads go through DBForwarderInputStatesService, with
 * DBForwarderService consulted for each forwarder's connection state. Single-forwarder reads throw
 * NotFoundException for an unknown forwarder, whereas getAll silently drops any state whose
 * forwarder is missing or not connected. Start and stop share one helper: it first requires an
 * existing state record for the input and forwarder pair, then stores a change request carrying
 * the desired IOState type.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateChangeRequestDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputStatesService;
import org.graylog2.plugin.IOState;

public class ForwarderInputStatesServiceImpl implements ForwarderInputStatesService {
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final DBForwarderService dbForwarderService;

    @Inject
    public ForwarderInputStatesServiceImpl(DBForwarderInputStatesService dbForwarderInputStatesService,
                                           DBForwarderService dbForwarderService) {
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.dbForwarderService = dbForwarderService;
    }

    @Override
    public List<ForwarderInputStateDto> getAllForForwarder(String forwarderId) {
        // If the forwarder is not connected, we don't want to return input states
        if (forwarderIsDisconnected(forwarderId)) {
            // forwarderIsDisconnected throws for an unknown forwarder, so reaching this empty list
            // means the forwarder exists but is not connected.
            return Collections.emptyList();
        }
        return dbForwarderInputStatesService.getAllForForwarder(forwarderId);
    }

    @Override
    public List<ForwarderInputStateDto> get(String forwarderId, String inputId) {
        // If the forwarder is not connected, we don't want to return input state
        if (forwarderIsDisconnected(forwarderId)) {
            return Collections.emptyList();
        }
        // The database call takes inputId first; the Optional result becomes a list of zero or one
        // element.
        return dbForwarderInputStatesService.get(inputId, forwarderId)
                .map(Arrays::asList)
                .orElse(Collections.emptyList());
    }

    @Override
    public List<ForwarderInputStateDto> getAll() {
        // One forwarder lookup runs per state; a state whose forwarder no longer exists is dropped
        // through orElse(false).
        final List<ForwarderInputStateDto> states = dbForwarderInputStatesService.getAll();
        // Filter out states for forwarders that are not connected
        return states.stream()
                .filter(s -> dbForwarderService.get(s.forwarderId())
                        .map(forwarder -> forwarder.state() == ForwarderDto.State.CONNECTED)
                        .orElse(false))
                .collect(Collectors.toList());
    }

    @Override
    public void startInput(String forwarderId, String inputId) {
        handleStateChangeRequest(forwarderId, inputId, IOState.Type.RUNNING);
    }

    @Override
    public void stopInput(String forwarderId, String inputId) {
        handleStateChangeRequest(forwarderId, inputId, IOState.Type.STOPPED);
    }

    /**
     * Connectivity is not checked for start and stop requests; only the existence of the state
     * record matters.
     */
    private void handleStateChangeRequest(String forwarderId, String inputId, IOState.Type requestedState) {
        // Before we can request a state change, we need to make sure that state exists.
        if (dbForwarderInputStatesService.get(inputId, forwarderId).isEmpty()) {
            throw new NotFoundException("No input state found for Input [" + inputId + "] on Forwarder [" + forwarderId + "].");
        }

        // Only a change request is persisted here; the stored state itself is not modified by this
        // method.
        dbForwarderInputStatesService.handleStateChangeRequest(ForwarderInputStateChangeRequestDto.builder()
                .forwarderId(forwarderId)
                .inputId(inputId)
                .requestedState(requestedState)
                .build());
    }

    /**
     * Any state other than CONNECTED counts as disconnected, and an unknown id throws
     * NotFoundException rather than returning a value.
     */
    private boolean forwarderIsDisconnected(String forwarderId) {
        final ForwarderDto forwarder = dbForwarderService.get(forwarderId).orElseThrow(() -> new NotFoundException("Could not find Forwarder " + forwarderId));
        return forwarder.state() != ForwarderDto.State.CONNECTED;
    }
}
