package org.zennoren.plugins.forwarder;

import java.util.Map;

import org.zennoren.forwarder.ForwarderInputConfiguration;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.graylog2.plugin.IOState;

/**
 * Turns a stored input of a profile into the entry of the configuration sent to a forwarder.
 */
public final class ForwarderInputFactory {
    private ForwarderInputFactory() {
    }

    public static ForwarderInputConfiguration createFromDto(ForwarderInputDto dto, Map<String, IOState.Type> requestedStates) {
        final IOState.Type requested = requestedStates.get(dto.id());
        return ForwarderInputConfiguration.create(dto.id(), dto.title(), dto.type(), dto.version(), dto.configuration(),
                requested == null ? null : requested.name());
    }
}
