/*
 * Lists Okta groups through the Okta API and passes them to the shared team sync logic in
 * AbstractTeamSyncBackend. A full sync uses the groups from fetchRemoteGroups, syncForUser feeds
 * one user's groups to syncGroupsForUser, and test turns the groups into a result for display.
 * Each of these calls opens its own OktaAPIClient from the auth service's base URL and this
 * backend's stored token, then closes it with try-with-resources. prepareConfigUpdate turns an
 * incoming configuration into one ready to store.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.util.Base64;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.okta.OktaGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Team sync for an Okta auth service: the Okta groups become synced teams, and a signed-in user's
 * Okta groups decide their memberships. Groups are read through the Okta API with the team sync
 * configuration's API token, on the auth service's Okta domain.
 */
public class OktaTeamSyncBackend extends AbstractTeamSyncBackend {
    public static final String TYPE_NAME = "okta";
    private static final Logger LOG = LoggerFactory.getLogger(OktaTeamSyncBackend.class);
    /**
     * Page size passed to listGroups by both fetchRemoteGroups and test.
     */
    private static final int GROUPS_BATCH_SIZE = 200;

    /**
     * Injected factory; a fresh client is made for each operation, and no client is kept between
     * calls.
     */
    private final OktaAPIClient.Factory apiClientFactory;

    /**
     * Assisted-injection factory: callers supply the two DTOs, and Guice supplies TeamsService and
     * the client factory.
     */
    public interface Factory extends TeamSyncBackend.Factory<OktaTeamSyncBackend> {
        @Override
        OktaTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackend, AuthServiceBackendDTO authServiceBackend);
    }

    @Inject
    public OktaTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackend,
                               @Assisted AuthServiceBackendDTO authServiceBackend,
                               TeamsService teamsService,
                               OktaAPIClient.Factory apiClientFactory) {
        // The superclass takes the auth service first, which is the reverse of this constructor's
        // parameter order.
        super(authServiceBackend, teamSyncBackend, teamsService);
        this.apiClientFactory = apiClientFactory;
    }

    private OktaAPIClient apiClient(TeamSyncBackendDTO teamSync) {
        // Throws ClassCastException if the auth service's config is not an Okta one, so this
        // backend only works with an Okta auth service.
        final OktaAuthServiceBackendConfig authConfig = (OktaAuthServiceBackendConfig) authServiceBackend.config();
        // The domain comes from the auth service and the token from the team sync config; callers
        // in this class always pass the stored teamSyncBackend.
        return apiClientFactory.create(authConfig.oktaBaseUrl(), ((OktaTeamSyncBackendConfig) teamSync.config()).oktaApiToken());
    }

    @Override
    protected Set<OktaGroup> fetchRemoteGroups() throws Exception {
        // try-with-resources closes the client even when listing throws; the exception then
        // reaches the caller unchanged.
        try (OktaAPIClient client = apiClient(teamSyncBackend)) {
            // LinkedHashSet keeps the order the API returned and drops repeats as OktaGroup
            // equality defines them.
            return client.listGroups(GROUPS_BATCH_SIZE, false).map(OktaGroup::new)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    /**
     * The user's Okta id is the auth service uid the Okta sign-in stored (base64 of the "sub" claim).
     */
    @Override
    public void syncForUser(UserDetails userDetails) {
        try (OktaAPIClient client = apiClient(teamSyncBackend)) {
            // UnboundID's Base64 decodes the stored value to text; input that is not valid Base64
            // throws, and the catch below wraps it.
            final String oktaUserId = Base64.decodeToString(userDetails.base64AuthServiceUid());
            final Set<OktaGroup> groups = client.listUserGroups(oktaUserId).map(OktaGroup::new)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            LOG.debug("Found {} Okta groups for user <{}>", groups.size(), userDetails.username());
            // Hands the user's groups to the shared logic, which applies memberships; an empty set
            // is passed on like any other.
            syncGroupsForUser(userDetails, groups);
        } catch (Exception e) {
            // Checked and unchecked failures alike leave as RuntimeException, with the original
            // exception as the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * A new configuration that keeps the API token gets the stored token of this backend.
     */
    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newTeamSyncBackend) {
        final OktaTeamSyncBackendConfig newConfig = (OktaTeamSyncBackendConfig) newTeamSyncBackend.config();
        // Only a keep-value token is replaced; a new token or an unset one passes through as
        // given.
        if (newConfig.oktaApiToken().isKeepValue()) {
            final OktaTeamSyncBackendConfig storedConfig = (OktaTeamSyncBackendConfig) teamSyncBackend.config();
            // Rebuilds both the DTO and its config so only the token changes; every other field of
            // the new configuration stays.
            return newTeamSyncBackend.toBuilder()
                    .config(newConfig.toBuilder().oktaApiToken(storedConfig.oktaApiToken()).build())
                    .build();
        }
        // Returns the same instance it received when no token needs carrying over.
        return newTeamSyncBackend;
    }

    /**
     * Lists all groups with their member counts; no selection applies.
     */
    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackend,
                                         @Nullable AuthServiceBackendDTO existingAuthServiceBackend) {
        // Any exception from opening the client or listing the groups turns into a failure result
        // instead of propagating.
        try (OktaAPIClient client = apiClient(teamSyncBackend)) {
            // Cast to Object so the stream collects into the List<Object> expected by the result
            // map.
            final List<Object> groups = client.listGroups(GROUPS_BATCH_SIZE, true)
                    .map(group -> (Object) new OktaGroup(group).toGroupTestResponse())
                    .collect(ImmutableList.toImmutableList());
            // Example: three groups give the message "Found 3 group(s)", with the three responses
            // under the "groups" key.
            return TeamSyncBackendTestResult.createSuccess("Found " + groups.size() + " group(s)",
                    ImmutableMap.of("groups", groups));
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null", so the error
            // list never holds null.
            return TeamSyncBackendTestResult.createFailure("Couldn't test team-sync backend to retrieve groups",
                    Collections.singletonList(String.valueOf(e.getMessage())));
        }
    }
}
