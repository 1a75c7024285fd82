/*
 * Creates a new Guava EventBus named forwarder-eventbus on each get call, with a listener
 * registered for events that no subscriber handles.
 */
package org.zennoren.forwarder.config;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Provider;

import org.graylog2.shared.events.DeadEventLoggingListener;

public class ForwarderEventBusProvider implements Provider<EventBus> {
    @Override
    public EventBus get() {
        final EventBus eventBus = new EventBus("forwarder-eventbus");
        eventBus.register(new DeadEventLoggingListener());
        return eventBus;
    }
}
