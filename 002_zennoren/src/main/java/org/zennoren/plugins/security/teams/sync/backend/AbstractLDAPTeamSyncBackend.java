/*
 * Synchronizes teams with groups read from an LDAP directory through the injected connector,
 * opening a fresh connection inside try-with-resources on every call. syncGroups searches all
 * groups, keeps those passing the backend's include/exclude selection, creates or renames one
 * synced team per group, then deletes synced teams of this auth service whose group is no longer
 * selected, and collects the created, updated and deleted teams into the result. syncForUser finds
 * the user, runs a full syncGroups, then aligns that user's team memberships with the selected
 * groups they belong to. Subclasses supply the auth service id, search settings and connection
 * settings; test only searches groups and reports them.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.TeamSyncOperation;
import org.zennoren.plugins.security.teams.sync.TeamSyncResult;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConfig;
import org.zennoren.plugins.security.teams.sync.ldap.EnterpriseUnboundLDAPConnector;
import org.zennoren.plugins.security.teams.sync.ldap.LDAPGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.ldap.LDAPConnectorConfig;
import org.zennoren.security.authservice.ldap.LDAPUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLDAPTeamSyncBackend implements TeamSyncBackend {

    /**
     * Like a BiConsumer but allowed to throw ProvisionException, so syncTeam and removeTeams can
     * hand each team and its operation back to the caller.
     */
    private interface TeamProvisionConsumer<Operation, Team> {
        void accept(Operation operation, Team team) throws ProvisionException;
    }
    private static final Logger LOG = LoggerFactory.getLogger(AbstractLDAPTeamSyncBackend.class);

    /**
     * Supplies the include/exclude selection checked by isGroupIncluded and the default roles
     * given to newly created teams.
     */
    private final TeamSyncBackendDTO teamSyncBackend;
    private final TeamsService teamsService;

    private final EnterpriseUnboundLDAPConnector ldapConnector;

    public AbstractLDAPTeamSyncBackend(TeamSyncBackendDTO teamSyncBackend,
                                       TeamsService teamsService,
                                       EnterpriseUnboundLDAPConnector ldapConnector) {
        this.teamSyncBackend = teamSyncBackend;
        this.teamsService = teamsService;
        this.ldapConnector = ldapConnector;
    }

    /**
     * Each operation opens and closes its own connection, so there is nothing to release here.
     */
    @Override
    public void close() {
    }

    // abstract methods to be implemented by sub-classes

    protected abstract String authServiceBackendId();

    /**
     * Search settings passed to every findAllGroups, findUserByUniqueId and findGroupsForUser call
     * in this class.
     */
    protected abstract EnterpriseUnboundLDAPConfig searchConfig();

    protected abstract LDAPConnectorConfig getLDAPConnectorConfig();

    /**
     * Connection settings used only by test; receives the possibly null auth service backend
     * handed to test.
     */
    protected abstract LDAPConnectorConfig getTestLDAPConnectorConfig(@Nullable final AuthServiceBackendDTO existingAuthServiceBackend);

    /**
     * Connects with the test settings and lists every group found, without applying the selection
     * or touching any team. Any exception, a failed connect included, becomes a failure result;
     * String.valueOf turns a null exception message into the text "null" instead of throwing.
     */
    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackend,
                                          @Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        final LDAPConnectorConfig ldapConnectorConfig = getTestLDAPConnectorConfig(existingAuthServiceBackend);

        try (final LDAPConnection connection = ldapConnector.connect(ldapConnectorConfig)) {

            final ImmutableSet<LDAPGroup> groups = ldapConnector.findAllGroups(connection, searchConfig());

            LOG.debug("Found {} groups", groups.size());
            return TeamSyncBackendTestResult.createSuccess(
                    "Found " + groups.size() + " group(s)",
                    ImmutableMap.of("groups", groups.stream()
                            .map(LDAPGroup::toGroupTestResponse)
                            .collect(ImmutableList.toImmutableList()))
            );
        } catch (Exception e) {
            return TeamSyncBackendTestResult.createFailure(
                    "Couldn't test team-sync backend to retrieve groups",
                    Collections.singletonList(String.valueOf(e.getMessage()))
            );
        }
    }

    /**
     * Example: selection INCLUDE {a, b}, directory groups a, b, c, and existing synced teams for b
     * and d. Group c is filtered out, a is created, b is updated, and d is deleted because its uid
     * is not among the selected ids, giving "Synced 2 team(s)". Any exception returns a failure
     * result instead of propagating, and teams changed before it stay changed.
     */
    @Override
    public TeamSyncResult syncGroups() {
        try (final LDAPConnection connection = ldapConnector.connect(getLDAPConnectorConfig())) {
            final ImmutableSet<LDAPGroup> groups = ldapConnector.findAllGroups(connection, searchConfig());
            LOG.debug("Found {} groups", groups.size());

            // Filled by the consumers below as syncTeam and removeTeams report each team, then
            // built once for the result.
            final ImmutableSet.Builder<TeamDTO> createdTeams = ImmutableSet.builder();
            final ImmutableSet.Builder<TeamDTO> updatedTeams = ImmutableSet.builder();
            final ImmutableSet.Builder<TeamDTO> deletedTeams = ImmutableSet.builder();
        
            final ImmutableSet<LDAPGroup> selectedGroups = filterGroups(groups);

            // sync teams
            for (final LDAPGroup group : selectedGroups) {
                syncTeam(group, (op, team) -> {
                    switch (op) {
                        case CREATE -> createdTeams.add(team);
                        case UPDATE -> updatedTeams.add(team);
                        case DELETE -> deletedTeams.add(team);
                    }
                });
            }
            // Remove teams for groups that have been de-selected
            removeTeams(selectedGroups, (op, team) -> {
                if (TeamSyncOperation.DELETE == op) {
                    deletedTeams.add(team);
                }
            });

            return TeamSyncResult.builder()
                    .success(true)
                    .message("Synced " + selectedGroups.size() + " team(s)")
                    .createdTeams(createdTeams.build())
                    .updatedTeams(updatedTeams.build())
                    .deletedTeams(deletedTeams.build())
                    .build();
        } catch (Exception e) {
            return TeamSyncResult.builder()
                    .success(false)
                    .message("Couldn't sync teams")
                    .errors(Collections.singleton(e.getMessage()))
                    .build();
        }
    }

    /**
     * A missing user raises ProvisionException, which the catch rethrows wrapped in
     * RuntimeException, as it does with every other failure. The full syncGroups run comes first
     * so a team exists for each selected group before memberships change. Stale memberships are
     * removed before new ones are added.
     */
    @Override
    public void syncForUser(UserDetails userDetails) {
        try (final LDAPConnection connection = ldapConnector.connect(getLDAPConnectorConfig())) {
            final LDAPUser user = ldapConnector.findUserByUniqueId(connection, searchConfig(), userDetails.base64AuthServiceUid())
                    .orElseThrow(() -> new ProvisionException("Couldn't find user <" + userDetails.base64AuthServiceUid() + "> in LDAP"));
            LOG.debug("Found user for unique ID <{}>: {}", userDetails.base64AuthServiceUid(), user);

            // Retrieve groups from directory
            syncGroups();
            // isGroupIncluded is passed as the filter so the connector applies the same selection
            // while collecting the user's groups.
            final ImmutableSet<LDAPGroup> userGroups = ldapConnector.findGroupsForUser(connection, searchConfig(), user, this::isGroupIncluded);
            LOG.debug("Found {} groups", userGroups.size());

            final ImmutableSet<LDAPGroup> selectedGroups = filterGroups(userGroups);

            // Remove user from the teams they're not a member of upstream.
            removeUserFromTeams(userDetails, selectedGroups);

            // Add user to teams
            for (LDAPGroup group : selectedGroups) {
                // The consumer adds the user whether syncTeam reports CREATE or UPDATE, so new and
                // existing teams are handled alike.
                syncTeam(group, (op, team) -> addUserToTeam(userDetails, team));
            }
        } catch (Exception e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps groups whose base64 unique id passes isGroupIncluded and logs each one dropped; an
     * empty input yields an empty set.
     */
    private ImmutableSet<LDAPGroup> filterGroups(ImmutableSet<LDAPGroup> groups) {
        // create a list of selected groups
        return groups.stream()
                .filter(group -> {
                    if (isGroupIncluded(group.base64UniqueId())) {
                        return true;
                    }
                    LOG.debug("Group <{}/{}> has been excluded from the sync", group.base64UniqueId(), group.name());
                    return false;
                })
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * A missing database id throws IllegalStateException, which syncForUser rethrows wrapped in
     * RuntimeException.
     */
    private String getUserId(final UserDetails userDetails) {
        return userDetails.databaseId().orElseThrow(() -> new IllegalStateException("User details missing the user ID - this must not happen! (" + userDetails.toString() + ")"));
    }

    /**
     * Compares each team's auth service uid with the base64 unique ids of the given groups. Teams
     * that are not SYNCED, or have no uid, keep the user regardless.
     */
    private void removeUserFromTeams(final UserDetails userDetails, ImmutableSet<LDAPGroup> groups) {
        final String userId = getUserId(userDetails);
        final Set<String> groupIds = groups.stream()
                .map(LDAPGroup::base64UniqueId)
                .collect(Collectors.toSet());

        teamsService.getForUser(userId)
                .forEach(team -> {
                    // only remove the user from the team if it's a synced team and having an auth service uid
                    if (TeamDTO.Type.SYNCED.equals(team.type()) && team.authServiceUid().isPresent()) {
                        if (!groupIds.contains(team.authServiceUid().get())) {
                            LOG.debug("Removing <{}/{}> from team <{}/{}>", userId, userDetails.username(), team.id(), team.name());
                            teamsService.removeMember(team, userId);
                        }
                    }
                });
    }

    /**
     * Create all configured teams, but won't map the user to it.
     * @param group Synced LDAP group.
     * @param teamConsumer Team consumer where the caller can handle the operation types.
     * @throws ProvisionException in case of any Graylog Team DB related error
     */
    private void syncTeam(final LDAPGroup group,
                            final TeamProvisionConsumer<TeamSyncOperation, TeamDTO> teamConsumer) throws ProvisionException {
        LOG.debug("Synchronizing group: {}", group);

        // Matching by auth service id plus group unique id means a renamed group updates its
        // existing team instead of creating another.
        Optional<TeamDTO> team = teamsService.findSyncedTeam(authServiceBackendId(), group.base64UniqueId());
        if (team.isPresent()) {
            // The consumer receives the team as looked up, before updateTeam changes its name and
            // description; in syncForUser this means the user is added before the rename.
            teamConsumer.accept(TeamSyncOperation.UPDATE, team.get());
            updateTeam(group, team.get());
        } else {
            teamConsumer.accept(TeamSyncOperation.CREATE, createTeam(group));
        }
    }

    /**
     * Arrow cases never fall through. Example with selection {a}: EXCLUDE gives false for a and
     * true for b, INCLUDE gives true for a and false for b. A selection type matching neither case
     * includes every group.
     */
    private boolean isGroupIncluded(final String groupId) {
        switch (teamSyncBackend.selectionType()) {
            case EXCLUDE -> {
                if (teamSyncBackend.selection().contains(groupId)) {
                    return false;
                }
            }
            case INCLUDE -> {
                if (!teamSyncBackend.selection().contains(groupId)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Adds the user to the given team unless they are already a member.
     *
     * @param userDetails a LDAP indexed authenticated user
     * @param team add user to this Graylog Team
     */
    private void addUserToTeam(final UserDetails userDetails,
                               final TeamDTO team) throws ProvisionException {
        final String teamId = team.id();
        final String teamName = team.name();
        final String userId = getUserId(userDetails);

        // Checking first keeps repeated syncs from calling addMember for users already in the
        // team.
        if (!teamsService.isMember(teamId, userId)) {
            LOG.debug("Adding user <{}/{}> to team: {}/{}", userId, userDetails.username(), teamId, teamName);
            var updatedTeam = teamsService.addMember(team, userId);
            LOG.debug("Updated team: {}", updatedTeam);
        } else {
            LOG.debug("User already member of team {}/{}", teamId, teamName);
        }
    }

    private TeamDTO createTeam(final LDAPGroup group) {
        // New teams start SYNCED, empty and with the backend's default roles; within this class
        // members are added only through syncForUser.
        final TeamDTO newTeam = TeamDTO.builder()
                .type(TeamDTO.Type.SYNCED)
                .authServiceId(authServiceBackendId())
                .authServiceUid(group.base64UniqueId())
                .name(group.name())
                .description(group.description())
                .roles(teamSyncBackend.defaultRoles())
                .users(Collections.emptySet())
                .build();

        TeamDTO team = teamsService.createOrUpdate(newTeam);
        LOG.debug("Created team: {}", team);
        return team;
    }

    /**
     * We only update the name and description.
     */
    private void updateTeam(final LDAPGroup group,
                            final TeamDTO team) {
        LOG.debug("Update team {}: {}/{} -> {}/{}", team.id(), team.name(), team.description(), group.name(), group.description());
        teamsService.updateTeamNameAndDescription(team, group.name(), group.description());
    }

    private void removeTeams(ImmutableSet<LDAPGroup> groups, final TeamProvisionConsumer<TeamSyncOperation, TeamDTO> teamConsumer) throws ProvisionException {
        // Example: synced uids {a, b, d} and selected {a, b} give {d}. Nothing is looked up or
        // deleted when the difference is empty. Teams are handed to the consumer before the bulk
        // delete so the caller still gets the team objects.
        final ImmutableSet<String> selectedGroups = groups.stream().map(LDAPGroup::base64UniqueId).collect(ImmutableSet.toImmutableSet());
        final ImmutableSet<String> syncedGroups = teamsService.findSyncedAuthServiceUids(authServiceBackendId());
        // Find all synced groups that are not in the list of selected/synced groups and delete them
        final ImmutableSet<String> teamsToDelete = Sets.difference(syncedGroups, selectedGroups).immutableCopy();
        if (!teamsToDelete.isEmpty()) {
            final var teamsToConsume = teamsService.findSyncedTeamsByAuthServiceUid(authServiceBackendId(), teamsToDelete);
            for (final TeamDTO team : teamsToConsume) {
                teamConsumer.accept(TeamSyncOperation.DELETE, team);
            }
            LOG.debug("Deleting teams for groups: {}", teamsToDelete);
            teamsService.deleteSyncedTeamsByAuthServiceUid(authServiceBackendId(), teamsToDelete);
        }
    }
}
