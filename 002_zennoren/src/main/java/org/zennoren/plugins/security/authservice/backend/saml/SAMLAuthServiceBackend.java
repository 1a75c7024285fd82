/*
 * Turns a SAML token into an authenticated, provisioned user for one configured backend.
 * authenticateAndProvision picks the binding from the token type and builds a response handler
 * from the backend ID and a newly assembled SAMLConfig. When the handler accepts the response, it
 * maps the user fields onto the provisioner's details and attaches the session indexes as the
 * session's auth context. samlConfig() is rebuilt on every call from the backend's own config and
 * the team-sync config linked to it, so a change to either takes effect on the next sign-in or
 * test. Password logins always fail.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.AuthServiceCredentials;
import org.zennoren.security.authservice.AuthServiceToken;
import org.zennoren.security.authservice.AuthenticationDetails;
import org.zennoren.security.authservice.ProvisionerService;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.security.authservice.test.AuthServiceBackendTestResult;

/**
 * SAML sign-in: the IdP's response, posted or redirected to the assertion consumer service, is
 * the token. A valid response that answers one of our requests provisions its user; the session
 * keeps the IdP session indexes for a later IdP logout.
 */
public class SAMLAuthServiceBackend implements AuthServiceBackend {
    /**
     * Backend type reported by backendType(); the two token types below are the only token.type()
     * values authenticateAndProvision accepts, mapped to POST and REDIRECT.
     */
    public static final String TYPE_NAME = "saml";
    public static final String POST_TOKEN_TYPE = "saml-post";
    public static final String REDIRECT_TOKEN_TYPE = "saml-redirect";

    private final SAMLAuthnResponseHandler.Factory responseHandlerFactory;
    private final SAMLConfig.Factory samlConfigFactory;
    private final DBTeamSyncBackendsService teamSyncBackendsService;
    /**
     * Stored backend record; its config is cast to SAMLAuthServiceBackendConfig in samlConfig(),
     * so it must hold that type.
     */
    private final AuthServiceBackendDTO backend;

    public interface Factory extends AuthServiceBackend.Factory<SAMLAuthServiceBackend> {
        @Override
        SAMLAuthServiceBackend create(AuthServiceBackendDTO backend);
    }

    @Inject
    public SAMLAuthServiceBackend(SAMLAuthnResponseHandler.Factory responseHandlerFactory,
                                  SAMLConfig.Factory samlConfigFactory,
                                  DBTeamSyncBackendsService teamSyncBackendsService,
                                  @Assisted AuthServiceBackendDTO backend) {
        this.responseHandlerFactory = responseHandlerFactory;
        this.samlConfigFactory = samlConfigFactory;
        this.teamSyncBackendsService = teamSyncBackendsService;
        this.backend = backend;
    }

    /**
     * Uses the team-sync config linked to this backend, or an empty SAML team-sync config when
     * none is linked; a linked team sync whose config is not a SAMLTeamSyncBackendConfig throws
     * ClassCastException here.
     */
    private SAMLConfig samlConfig() {
        final SAMLTeamSyncBackendConfig teamSyncConfig = teamSyncBackendsService.getForAuthService(backend)
                .map(teamSync -> (SAMLTeamSyncBackendConfig) teamSync.config())
                .orElse(SAMLTeamSyncBackendConfig.empty());
        return samlConfigFactory.create((SAMLAuthServiceBackendConfig) backend.config(), teamSyncConfig);
    }

    /**
     * Empty for a token of another kind and for a response that is rejected.
     */
    @Override
    public Optional<AuthenticationDetails> authenticateAndProvision(AuthServiceToken token, ProvisionerService provisionerService) {
        final SAMLBinding binding;
        if (POST_TOKEN_TYPE.equals(token.type())) {
            binding = SAMLBinding.POST;
        } else if (REDIRECT_TOKEN_TYPE.equals(token.type())) {
            binding = SAMLBinding.REDIRECT;
        } else {
            log.warn("Unable to handle token of type <{}>.", token.type());
            return Optional.empty();
        }

        // A handler is created on each call with the current config, so no handler or config is
        // kept between sign-ins.
        final Optional<SAMLAuthDetails> authDetails = responseHandlerFactory.create(backendId(), samlConfig())
                .handleResponse(token.token(), binding);
        if (authDetails.isEmpty()) {
            return Optional.empty();
        }

        final SAMLAuthDetails.SAMLUserDetails user = authDetails.get().userDetails();
        // The auth-service UID is the Base64 of the NameID's UTF-8 bytes. The user name falls back
        // to the e-mail when it is blank. The full name falls back to first and last name joined
        // by one space with blank parts dropped: first "Ada" and last null give "Ada", and both
        // blank give an empty string.
        final UserDetails userDetails = provisionerService.provision(provisionerService.newDetails(this)
                .authServiceType(backendType())
                .authServiceId(backendId())
                .accountIsEnabled(true)
                .base64AuthServiceUid(Base64.getEncoder().encodeToString(user.nameId().getBytes(StandardCharsets.UTF_8)))
                .username(StringUtils.defaultIfBlank(user.userName(), user.email()))
                .fullName(StringUtils.defaultIfBlank(user.fullName(), Stream.of(user.firstName(), user.lastName())
                        .filter(StringUtils::isNotBlank).collect(Collectors.joining(" "))))
                .firstName(user.firstName())
                .lastName(user.lastName())
                .email(user.email())
                .isExternal(true)
                .defaultRoles(backend.defaultRoles())
                .timezone(backend.defaultUserTimezone().orElse(null))
                .groupsFromAuthN(user.groups())
                .build());

        // The session indexes are carried in the session auth context so that a later IdP logout
        // can be matched against them.
        return Optional.of(AuthenticationDetails.builder()
                .userDetails(userDetails)
                .sessionAuthContext(new SAMLSessionAuthContext(authDetails.get().sessionIndexes()))
                .build());
    }

    @Override
    public String backendType() {
        return TYPE_NAME;
    }

    @Override
    public String backendId() {
        return backend.id();
    }

    @Override
    public String backendTitle() {
        return backend.title();
    }

    /**
     * The IdP is only reached through the browser, so the test reads what the configuration holds:
     * the IdP certificates and the SP credentials must be usable.
     */
    @Override
    public AuthServiceBackendTestResult testConnection(@Nullable AuthServiceBackendDTO existingBackendConfig) {
        // Any exception while assembling the config or reading either credential set becomes a
        // failure result carrying its message, which reads "null" when the exception has none.
        try {
            final SAMLConfig config = samlConfig();
            config.idpCertificateCredentials();
            config.spCredentials();
            return AuthServiceBackendTestResult.createSuccess("The SAML configuration can be used");
        } catch (Exception e) {
            return AuthServiceBackendTestResult.createFailure("The SAML configuration can't be used", java.util.List.of(String.valueOf(e.getMessage())));
        }
    }

    @Override
    public AuthServiceBackendTestResult testLogin(AuthServiceCredentials credentials, @Nullable AuthServiceBackendDTO existingConfig) {
        return AuthServiceBackendTestResult.createFailure("SAML sign-in happens at the identity provider, not with a user name and password");
    }
}
