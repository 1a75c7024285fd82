/*
 * Builds the first ForwarderDto for a forwarder from its ConfigurationRequest. The sender ID
 * becomes the node ID and feeds the title, the created and last-seen times are set to now in UTC,
 * and the state starts as DISCONNECTED.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.forwarder.ConfigurationRequest;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class ForwarderDtoFactory {
    public static ForwarderDto create(ConfigurationRequest configurationRequest) {
        // A null, empty or whitespace-only sender ID fails here with IllegalArgumentException
        // before anything is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(configurationRequest.getSenderId()), "A sender Forwarder node ID is required.");
        final ForwarderDto.Builder build = ForwarderDto.builder();
        build.createdAt(DateTime.now(DateTimeZone.UTC))
                .lastSeenAt(DateTime.now(DateTimeZone.UTC))
                .nodeId(configurationRequest.getSenderId())
                .title(org.graylog2.shared.utilities.StringUtils.f("Forwarder [%s]", configurationRequest.getSenderId()))
                .hostname(Optional.of(configurationRequest.getHostname()))
                .state(ForwarderDto.State.DISCONNECTED);
        return build.build();
    }
}
