/*
 * Removes a deleted user from every team that lists them as a member. It reacts to
 * UserDeletedEvent on the event bus it registers with at construction.
 */
package org.zennoren.plugins.security.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.graylog2.users.events.UserDeletedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UserEventsListener {
    private static final Logger LOG = LoggerFactory.getLogger(UserEventsListener.class);

    private final TeamsService teamsService;

    @Inject
    public UserEventsListener(EventBus eventBus, TeamsService teamsService) {
        this.teamsService = teamsService;
        eventBus.register(this);
    }

    @Subscribe
    public void handleUserDeletedEvent(UserDeletedEvent event) {
        // Remove team membership for deleted users
        for (TeamDTO team : teamsService.getForUser(event.userId())) {
            LOG.debug("Removing team membership of user <{}/{}> from team <{}/{}>", event.userName(), event.userId(), team.name(), team.id());
            // Each team gets one removal call, with no exception handling. A failure stops the
            // loop and leaves the user in the remaining teams.
            teamsService.removeMember(team, event.userId());
        }
    }
}
