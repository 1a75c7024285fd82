/*
 * Keeps team sync in step with changes to authentication backends by listening on the event bus.
 * When a backend is deleted, its team-sync configuration is removed. When the active backend
 * changes, a team sync is triggered for it. Both handlers catch every exception and log a warning,
 * so a failure ends in the log instead of propagating out of the handler.
 */
package org.zennoren.plugins.security.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncResult;
import org.zennoren.plugins.security.teams.sync.TeamSyncService;
import org.zennoren.security.events.ActiveAuthServiceBackendChangedEvent;
import org.zennoren.security.events.AuthServiceBackendDeletedEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthServiceEventListener {
    private static final Logger LOG = LoggerFactory.getLogger(AuthServiceEventListener.class);

    private final TeamSyncService teamSyncService;
    private final DBTeamSyncBackendsService teamSyncBackendsService;

    @Inject
    public AuthServiceEventListener(EventBus eventBus,
                                    TeamSyncService teamSyncService,
                                    DBTeamSyncBackendsService teamSyncBackendsService) {
        this.teamSyncService = teamSyncService;
        this.teamSyncBackendsService = teamSyncBackendsService;
        // Registering in the constructor subscribes both @Subscribe methods as soon as the
        // injector creates this singleton.
        eventBus.register(this);
    }

    @Subscribe
    public void handleBackendDeleted(AuthServiceBackendDeletedEvent event) {
        try {
            LOG.info("Removing team-sync configuration for deleted authentication service <{}>", event.authServiceId());
            // The deletion is keyed by the id carried in the event, so only that backend's sync
            // configuration is removed.
            teamSyncBackendsService.deleteByAuthServiceBackendId(event.authServiceId());
        } catch (Exception e) {
            LOG.warn("Failed to remove team-sync configuration for deleted authentication service <{}>", event.authServiceId(), e);
        }
    }

    @Subscribe
    public void handleActiveBackendChanged(ActiveAuthServiceBackendChangedEvent event) {
        try {
            LOG.debug("Triggering team-sync for authentication service <{}>", event.activeBackend());
            TeamSyncResult result = teamSyncService.triggerSync(event.activeBackend());
            // An unsuccessful result is logged with its message and errors and is not retried. An
            // exception thrown by triggerSync itself is caught by the block below.
            if (!result.success()) {
                LOG.warn("Failed to sync teams for auth service <{}>: {} ({})", event.activeBackend(), result.message(), result.errors());
            }
        } catch (Exception e) {
            LOG.warn("Triggering team-sync for authentication service <{}> failed", event.activeBackend(), e);
        }
    }
}
