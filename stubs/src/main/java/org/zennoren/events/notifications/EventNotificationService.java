// Stand-in for the host server's event notification API: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import com.google.common.collect.ImmutableList;
import org.graylog2.plugin.MessageSummary;

/**
 * The host searches the messages that led to an event (its backlog) in the search server. The host
 * example has no search server, so no backlog message is found.
 */
public class EventNotificationService {
    public ImmutableList<MessageSummary> getBacklogForEvent(org.zennoren.events.processor.EventDefinitionDto definition,
                                                            org.zennoren.events.event.EventDto event) {
        return ImmutableList.of();
    }

    public ImmutableList<MessageSummary> getBacklogForEvent(EventNotificationContext ctx) {
        return ImmutableList.of();
    }
}
