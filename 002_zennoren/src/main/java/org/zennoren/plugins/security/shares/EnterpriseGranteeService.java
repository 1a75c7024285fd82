/*
 * Extends the default grantee logic with teams. Each override first takes the result from
 * DefaultGranteeService. When the teams license check fails, it logs a warning and returns that
 * base result unchanged. Otherwise it widens the result with data from TeamsService: teams as
 * available grantees, a user's teams as aliases, and fellow team members as visible users. Team
 * grantees are identified by GRNs of type TEAM built from team IDs.
 */
package org.zennoren.plugins.security.shares;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.zennoren.grn.GRN;
import org.zennoren.grn.GRNRegistry;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.security.TeamsLicenseCheck;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.security.GranteeAuthorizer;
import org.zennoren.security.shares.DefaultGranteeService;
import org.zennoren.security.shares.EntityShareResponse;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseGranteeService extends DefaultGranteeService {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseGranteeService.class);

    private final TeamsService teamsService;
    private final TeamsLicenseCheck teamsLicenseCheck;

    @Inject
    public EnterpriseGranteeService(UserService userService,
                                    GRNRegistry grnRegistry,
                                    TeamsService teamsService,
                                    GranteeAuthorizer.Factory granteeAuthorizerFactory,
                                    TeamsLicenseCheck teamsLicenseCheck) {
        super(userService, grnRegistry, granteeAuthorizerFactory);
        this.teamsService = teamsService;
        this.teamsLicenseCheck = teamsLicenseCheck;
    }

    /**
     * Team grantees are added to the base grantees only with a valid license. The builder yields
     * an immutable set, so entries that are equal appear once.
     */
    @Override
    public ImmutableSet<EntityShareResponse.AvailableGrantee> getAvailableGrantees(User sharingUser) {
        if (!teamsLicenseCheck.isValid()) {
            LOG.warn("No valid enterprise license found. Excluding teams");
            return super.getAvailableGrantees(sharingUser);
        }

        return ImmutableSet.<EntityShareResponse.AvailableGrantee>builder()
                .addAll(super.getAvailableGrantees(sharingUser))
                .addAll(getAvailableTeamGrantees(sharingUser))
                .build();
    }

    @Override
    public Set<GRN> getGranteeAliases(GRN grantee) {
        // The base aliases are added before the license check, so callers always get them, whether
        // or not teams are licensed.
        final ImmutableSet.Builder<GRN> builder = ImmutableSet.<GRN>builder().addAll(super.getGranteeAliases(grantee));

        if (!teamsLicenseCheck.isValid()) {
            LOG.warn("No valid enterprise license found. Excluding teams");
            return builder.build();
        }

        // Only user grantees gain team aliases. For example, a user in teams A and B gets the base
        // aliases plus the TEAM GRNs for A and B, while other grantee types get just the base set.
        if (GRNTypes.USER.equals(grantee.grnType())) {
            // The grantee's entity part is passed to getForUser as the user ID.
            builder.addAll(teamsService.getForUser(grantee.entity())
                                   .stream()
                                   .map(team -> GRNTypes.TEAM.toGRN(team.id()))
                                   .collect(Collectors.toSet()));
        }
        return builder.build();
    }

    @Override
    public Set<User> getVisibleUsers(User requestingUser) {
        final Set<User> visibleUsers = super.getVisibleUsers(requestingUser);

        if (!teamsLicenseCheck.isValid()) {
            LOG.warn("No valid enterprise license found. Excluding teams");
            return visibleUsers;
        }

        // Every member of every team the requester belongs to becomes visible. Member IDs for
        // which loadById gives null are dropped by the filter.
        final Set<User> teamMembers = teamsService.getForUser(requestingUser.getId())
                .stream()
                .flatMap(t -> t.users().stream())
                .map(userService::loadById)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return ImmutableSet.<User>builder()
                .addAll(visibleUsers)
                .addAll(teamMembers)
                .build();
    }

    /**
     * Offers the teams the sharing user is permitted to read plus the teams they belong to. The
     * two streams are concatenated and gathered into one set.
     */
    private Set<EntityShareResponse.AvailableGrantee> getAvailableTeamGrantees(User sharingUser) {
        final GranteeAuthorizer userAuthorizer = granteeAuthorizerFactory.create(sharingUser);
        // streamAll goes through all teams and runs a team:read check for each one, so the work
        // grows with the total number of teams.
        final Set<TeamDTO> readableTeams = teamsService.streamAll().filter(t -> userAuthorizer.isPermitted("team:read", t.id())).collect(Collectors.toSet());
        final Set<TeamDTO> userTeams = teamsService.getForUser(sharingUser.getId());
        // Each team becomes a grantee with a TEAM GRN from the registry, the type label "team" and
        // the team's name.
        return Stream.concat(readableTeams.stream(), userTeams.stream())
                .map(teamDTO -> EntityShareResponse.AvailableGrantee.create(grnRegistry.newGRN(GRNTypes.TEAM, teamDTO.id()), "team", teamDTO.name()))
                .collect(Collectors.toSet());
    }
}
