// Stand-in for the host server's event backlog: the server that loads the plug-ins is not part of this project.
package org.zennoren.events.notifications;

import org.graylog2.plugin.MessageSummary;
import org.zennoren.events.event.EventDto;

import java.util.List;

/**
 * The host searches the messages that led to an event in the search server. The host example has no
 * search server, so none is found.
 */
public class EventBacklogService {
    public List<MessageSummary> getMessagesForEvent(EventDto event, long limit) throws org.graylog2.database.NotFoundException {
        return List.of();
    }
}
