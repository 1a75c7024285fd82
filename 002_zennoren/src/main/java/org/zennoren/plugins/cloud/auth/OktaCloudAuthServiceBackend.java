/*
 * Authenticates an Okta login and provisions the matching local user. authenticateAndProvision
 * calls authenticate to get OAuth tokens, fetches the userinfo, derives the names, and maps the
 * initial role names to role IDs through getRoleIds. It then passes the built user details to the
 * provisioner and wraps the result in an OIDC session context that holds the ID token. Missing
 * tokens or userinfo yield an empty result, while any provisioning failure becomes an
 * AuthenticationServiceUnavailableException.
 */
package org.zennoren.plugins.cloud.auth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.inject.assistedinject.Assisted;
import com.unboundid.util.Base64;

import jakarta.inject.Inject;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.zennoren.plugins.security.authservice.backend.OauthAuthServiceBackend;
import org.zennoren.plugins.security.authservice.backend.OauthTokens;
import org.zennoren.plugins.security.authservice.backend.OauthUserinfo;
import org.zennoren.plugins.security.authservice.backend.OidcSessionAuthContext;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthServiceToken;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.graylog2.database.NotFoundException;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.security.AuthenticationServiceUnavailableException;
import org.graylog2.users.RoleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaCloudAuthServiceBackend extends OktaAuthServiceBackend implements AuthServiceBackend {
    private static final Logger log = LoggerFactory.getLogger(OktaCloudAuthServiceBackend.class);
    /**
     * The activation migration uses this value as the title of the backend it saves.
     */
    public static final String ID = "Okta";

    /**
     * Resolves role names to IDs in getRoleIds and supplies the Reader role ID used as the
     * fallback.
     */
    protected final RoleService roleService;

    public interface Factory extends AuthServiceBackend.Factory<OktaCloudAuthServiceBackend> {
        @Override
        OktaCloudAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public OktaCloudAuthServiceBackend(OkHttpClient httpClient,
                                       ObjectMapper objectMapper,
                                       RoleService roleService,
                                       EncryptedValueService encryptedValueService,
                                       @Assisted AuthServiceBackendDTO backend) {
        super(httpClient, objectMapper, encryptedValueService, backend);
        this.roleService = roleService;
    }

    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(AuthServiceToken token, ProvisionerService provisionerService) {
        final OauthTokens tokens = authenticate(token);
        // A null token set ends the login with an empty Optional rather than an exception.
        if (tokens == null) {
            return Optional.empty();
        }

        // Request profile info to get the user's "name"
        final OauthUserinfo userinfo = fetchUserinfoFromAuthServer(tokens);
        if (userinfo == null) {
            return Optional.empty();
        }

        final OauthAuthServiceBackend.UserNames userNames = assignNames(userinfo);

        // An absent roles claim becomes an empty set, which getRoleIds turns into the Reader role
        // alone.
        final Set<String> roleIds = getRoleIds(userNames.fullName, userinfo.initialGraylogRoles().orElse(Collections.emptySet()));

        try {
            // The username falls back from the preferred username to the email, then to an empty
            // string. The timezone comes from the backend DTO, which the activation migration sets
            // to null.
            UserDetails userDetails = provisionerService.provision(
                    provisionerService.newDetails(this)
                            .authServiceType(backendType())
                            .authServiceId(backendId())
                            .accountIsEnabled(true)
                            .base64AuthServiceUid(Base64.encode(userinfo.sub().orElse("")))
                            .username(userinfo.preferredUsername().orElse(userinfo.email().orElse("")))
                            .fullName(userNames.fullName)
                            .firstName(userNames.firstName)
                            .lastName(userNames.lastName)
                            .email(userinfo.email().orElse(""))
                            .isExternal(false)
                            .defaultRoles(roleIds)
                            .timezone(authServiceBackendDTO.defaultUserTimezone().orElse(null))
                            .groupsFromAuthN(userinfo.graylogTeams().orElse(ImmutableSet.of()))
                            .build());
            final AuthenticationDetails authDetails = AuthenticationDetails.builder()
                    .userDetails(userDetails)
                    .sessionAuthContext(new OidcSessionAuthContext(tokens.idToken()))
                    .build();
            return Optional.of(authDetails);
        } catch (Exception e) {
            log.error("Unable to provision user. Provisioner failed with error:", e);
            throw new AuthenticationServiceUnavailableException(e);
        }
    }

    /**
     * Converts initial role names from Okta into GL role IDs. If no roles have been set in Okta,
     * or the roles do not exist in Graylog, we assign the Reader role to the user.
     *
     * @param userName     The user to whom the roles should be assigned
     * @param initialRoles Role names provided by Okta
     * @return A set of GL role IDs
     */
    protected Set<String> getRoleIds(String userName, Set<String> initialRoles) {

        // A set, so duplicate role names resolve to a single ID.
        final Set<String> roleIds = new HashSet<>();

        for (final String roleName : initialRoles) {
            try {
                // Each role name is looked up on its own, so an unknown name skips only that role.
                // For example, {"Admin", "Bogus"} gives only Admin's ID plus one warning.
                roleIds.add(roleService.load(roleName).getId());
                log.debug("Added default role <{}> for user <{}>", roleName, userName);
            } catch (NotFoundException e) {
                log.warn("Unknown initial role <{}> set in Okta for provisioning user <{}>. Ignoring role.", roleName, userName);
            }
        }

        // Reader is added only when no name resolved, e.g. {"Bogus"} or an empty input. A mix such
        // as {"Admin", "Bogus"} does not get Reader.
        if (roleIds.isEmpty()) {
            log.debug("Adding default role <Reader> for user because no valid initial roles configured in Okta");
            roleIds.add(roleService.getReaderRoleObjectId());
        }

        return roleIds;
    }
}
