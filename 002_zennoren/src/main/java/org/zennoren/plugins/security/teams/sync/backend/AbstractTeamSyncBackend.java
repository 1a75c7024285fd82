package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.TeamSyncResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncs remote groups into SYNCED teams of one auth service backend. A team is keyed by the auth
 * service backend id plus the group's id; the backend's selection decides which groups count.
 * Subclasses say how groups are fetched, and how a signed-in user's groups are found.
 */
public abstract class AbstractTeamSyncBackend implements TeamSyncBackend {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractTeamSyncBackend.class);

    protected final AuthServiceBackendDTO authServiceBackend;
    protected final TeamSyncBackendDTO teamSyncBackend;
    protected final TeamsService teamsService;

    protected AbstractTeamSyncBackend(AuthServiceBackendDTO authServiceBackend,
                                      TeamSyncBackendDTO teamSyncBackend,
                                      TeamsService teamsService) {
        this.authServiceBackend = authServiceBackend;
        this.teamSyncBackend = teamSyncBackend;
        this.teamsService = teamsService;
    }

    /**
     * All groups of the remote side.
     */
    protected abstract Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception;

    /**
     * Creates or updates a team for each selected group, then deletes the synced teams whose group
     * is gone or no longer selected. Failures become a failed result.
     */
    @Override
    public TeamSyncResult syncGroups() {
        try {
            final Set<RemoteGroup> selectedGroups = filterGroups(fetchRemoteGroups());
            final ImmutableSet.Builder<TeamDTO> createdTeams = ImmutableSet.builder();
            final ImmutableSet.Builder<TeamDTO> updatedTeams = ImmutableSet.builder();
            for (RemoteGroup group : selectedGroups) {
                final Optional<TeamDTO> team = teamsService.findSyncedTeam(authServiceBackend.id(), group.id());
                if (team.isPresent()) {
                    updatedTeams.add(team.get());
                    teamsService.updateTeamNameAndDescription(team.get(), group.name(), group.description());
                } else {
                    createdTeams.add(createTeam(group));
                }
            }

            final Set<String> staleUids = new HashSet<>(teamsService.findSyncedAuthServiceUids(authServiceBackend.id()));
            staleUids.removeAll(selectedGroups.stream().map(RemoteGroup::id).collect(Collectors.toSet()));
            final ImmutableSet<TeamDTO> deletedTeams = teamsService.findSyncedTeamsByAuthServiceUid(authServiceBackend.id(), staleUids);
            teamsService.deleteSyncedTeamsByAuthServiceUid(authServiceBackend.id(), staleUids);

            return TeamSyncResult.builder()
                    .success(true)
                    .message("Synced " + selectedGroups.size() + " team(s)")
                    .createdTeams(createdTeams.build())
                    .updatedTeams(updatedTeams.build())
                    .deletedTeams(deletedTeams)
                    .build();
        } catch (Exception e) {
            return TeamSyncResult.builder()
                    .success(false)
                    .message("Couldn't sync teams")
                    .errors(Collections.singleton(String.valueOf(e.getMessage())))
                    .build();
        }
    }

    /**
     * Makes the user a member of exactly the synced teams of the given (selected) groups, creating
     * missing teams. Memberships in teams that are not synced from this backend are kept.
     */
    protected void syncGroupsForUser(UserDetails userDetails, Set<? extends RemoteGroup> groups) throws ProvisionException {
        final String userId = userDetails.databaseId()
                .orElseThrow(() -> new ProvisionException("User details missing the user ID (" + userDetails + ")"));
        final Set<RemoteGroup> selectedGroups = filterGroups(groups);
        final Set<String> groupIds = selectedGroups.stream().map(RemoteGroup::id).collect(Collectors.toSet());

        teamsService.getForUser(userId).forEach(team -> {
            if (TeamDTO.Type.SYNCED == team.type()
                    && team.authServiceId().filter(authServiceBackend.id()::equals).isPresent()
                    && team.authServiceUid().filter(uid -> !groupIds.contains(uid)).isPresent()) {
                LOG.debug("Removing <{}/{}> from team <{}/{}>", userId, userDetails.username(), team.id(), team.name());
                teamsService.removeMember(team, userId);
            }
        });

        for (RemoteGroup group : selectedGroups) {
            final TeamDTO team = teamsService.findSyncedTeam(authServiceBackend.id(), group.id())
                    .orElseGet(() -> createTeam(group));
            if (!teamsService.isMember(team.id(), userId)) {
                teamsService.addMember(team, userId);
            }
        }
    }

    /**
     * EXCLUDE drops the listed group ids, INCLUDE keeps only them, ALL keeps every group.
     */
    protected Set<RemoteGroup> filterGroups(Set<? extends RemoteGroup> groups) {
        return groups.stream()
                .filter(group -> switch (teamSyncBackend.selectionType()) {
                    case EXCLUDE -> !teamSyncBackend.selection().contains(group.id());
                    case INCLUDE -> teamSyncBackend.selection().contains(group.id());
                    case ALL -> true;
                })
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    /**
     * Holds no connection, so there is nothing to release.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * A new team starts with the backend's default roles and no users.
     */
    private TeamDTO createTeam(RemoteGroup group) {
        return teamsService.createOrUpdate(TeamDTO.builder()
                .type(TeamDTO.Type.SYNCED)
                .authServiceId(authServiceBackend.id())
                .authServiceUid(group.id())
                .name(group.name())
                .description(group.description())
                .roles(teamSyncBackend.defaultRoles())
                .users(Collections.emptySet())
                .build());
    }
}
