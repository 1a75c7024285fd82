package org.zennoren.plugins.forwarder.rest.service;

import com.google.inject.ImplementedBy;

import java.util.List;

import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.rest.service.impl.ForwarderInputStatesServiceImpl;

/**
 * Guice binds this interface to ForwarderInputStatesServiceImpl unless a module declares an
 * explicit binding. Start and stop only add requests, as the method docs state.
 */
@ImplementedBy(ForwarderInputStatesServiceImpl.class)
public interface ForwarderInputStatesService {
    /**
     * Get all states for all inputs of a forwarder.
     *
     * @param forwarderId ID of forwarder to fetch input states for
     * @return list of states for all inputs defined for a forwarder
     */
    List<ForwarderInputStateDto> getAllForForwarder(String forwarderId);

    /**
     * Get input state information for an input.
     *
     * @param forwarderId ID of forwarder to fetch input states for
     * @param inputId     ID of input to get the information for
     * @return list of input states information for found forwarders
     */
    List<ForwarderInputStateDto> get(String forwarderId, String inputId);

    /**
     * Get a list of all input states for every forwarder of the Graylog cluster.
     *
     * @return List of all input statuses for every forwarder.
     */
    List<ForwarderInputStateDto> getAll();

    /**
     * Adds an input state start request for a forwarder.
     *
     * @param forwarderId ID of forwarder to start input for
     * @param inputId     ID of input to start on the given forwarder
     */
    void startInput(String forwarderId, String inputId);

    /**
     * Adds an input state stop request for a forwarder.
     *
     * @param forwarderId ID of forwarder to stop input for
     * @param inputId     ID of input to stop on the given forwarder
     */
    void stopInput(String forwarderId, String inputId);
}
