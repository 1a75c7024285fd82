package org.zennoren.plugins.security.teams;

import jakarta.inject.Inject;

import org.graylog2.plugin.database.users.User;
import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.security.Capability;
import org.zennoren.security.DBGrantService;
import org.zennoren.security.entities.EntityRegistrationHandler;

/**
 * Keeps the members of a team (its TEAM_USERS target) with the team: the creator of a team also
 * owns its members, and those grants go when the team goes.
 */
public class TeamsEntityRegistrationHandler implements EntityRegistrationHandler {
    private final DBGrantService grantService;
    private final GRNRegistry grnRegistry;

    @Inject
    public TeamsEntityRegistrationHandler(DBGrantService grantService, GRNRegistry grnRegistry) {
        this.grantService = grantService;
        this.grnRegistry = grnRegistry;
    }

    @Override
    public void handleRegistration(GRN entity, User user) {
        if (TeamGRNTypes.TEAM.equals(entity.grnType())) {
            grantService.create(grnRegistry.ofUser(user), Capability.OWN, teamUsers(entity), user.getName());
        }
    }

    @Override
    public void handleUnregistration(GRN entity) {
        if (TeamGRNTypes.TEAM.equals(entity.grnType())) {
            grantService.deleteForTarget(teamUsers(entity));
        }
    }

    private GRN teamUsers(GRN team) {
        return grnRegistry.newGRN(TeamGRNTypes.TEAM_USERS, team.entity());
    }
}
