/*
 * Adds OIDC-specific behaviour on top of the shared OAuth backend base class. After login,
 * processUserDetails looks up the team-sync configuration for this backend, reads the configured
 * groups claim from the user info's extra claims and copies its entries into the user details.
 * Token acceptance is checked by areTokensValid, which tests the ID token's claims against the
 * required values configured for the backend. prepareConfigUpdate resolves the client secret for a
 * saved configuration by clearing it or carrying over the stored one.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.assistedinject.Assisted;

import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MissingClaimException;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.MapUtils;
import org.zennoren.plugins.security.teams.sync.AuthNTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendsService;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackend;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OidcAuthServiceBackend extends OauthAuthServiceBackend implements AuthServiceBackend {
    private static final Logger log = LoggerFactory.getLogger(OidcAuthServiceBackend.class);
    // a JWS signature header to signal unsigned/unsecured JWTs
    private static final String NONE_SIG_HEADER = Base64.getEncoder().
            encodeToString("{\"alg\": \"none\"}".getBytes(StandardCharsets.UTF_8));

    public static final String TYPE_NAME = "oidc";

    /**
     * Used on every call to processUserDetails to find the team-sync configuration linked to this
     * backend.
     */
    private final DBTeamSyncBackendsService dbTeamSyncBackendsService;
    /**
     * Kept so the team-sync lookup and log messages can refer to the backend's title and id.
     */
    private final AuthServiceBackendDTO backend;

    public interface Factory extends AuthServiceBackend.Factory<OidcAuthServiceBackend> {
        @Override
        OidcAuthServiceBackend create(final AuthServiceBackendDTO backend);
    }

    @Inject
    public OidcAuthServiceBackend(final OkHttpClient httpClient,
                                  final ObjectMapper objectMapper,
                                  final EncryptedValueService encryptedValueService,
                                  final DBTeamSyncBackendsService dbTeamSyncBackendsService,
                                  @Assisted AuthServiceBackendDTO backend) {
        // The backend's config is cast to the OAuth config type, so building this backend with a
        // config of another type fails with a ClassCastException.
        super(httpClient, objectMapper, encryptedValueService, backend, (OauthAuthServiceBackendConfig) backend.config());
        this.dbTeamSyncBackendsService = dbTeamSyncBackendsService;
        this.backend = backend;
    }

    @Override
    public String backendType() {
        return TYPE_NAME;
    }

    /**
     * Returns the input user details unchanged whenever team sync is not configured, the groups
     * claim name is blank, the claim is absent or not an array, or any step throws; only a usable
     * array produces new details with groupsFromAuthN set.
     */
    @Override
    protected UserDetails processUserDetails(final UserDetails userDetails, final OauthUserinfo userInfo) {
        try {
            final Optional<TeamSyncBackendDTO> backendDto = dbTeamSyncBackendsService.getForAuthService(backend);

            if (backendDto.isEmpty()) {
                log.debug("Missing team-sync config for auth service backend <{}/{}>",
                        backend.title(), backend.id());
                return userDetails; // no config
            }

            final var config = (AuthNTeamSyncBackendConfig) backendDto.get().config();

            // A present but blank claim name is treated the same as none, since it could not
            // select any claim.
            if (config.groupsClaim().isEmpty() || config.groupsClaim().get().isBlank()) {
                log.debug("Missing groups claim property in team-sync config for auth service backend <{}/{}>",
                        backend.title(), backend.id());
                return userDetails;
            }

            final var groupsNode = userInfo.extraClaims().get(config.groupsClaim().get());
            // A null lookup means the key is not in extraClaims at all, while a non-null node that
            // is not an array is reported separately as a type problem.
            if (groupsNode == null || groupsNode.isMissingNode() || !groupsNode.isArray()) {
                if (groupsNode != null && !groupsNode.isArray()) {
                    log.warn("The value of the custom team-sync claim <{}> is not an array",
                            config.groupsClaim().get());
                    return userDetails;
                }

                log.warn("Custom team-sync claim <{}> is missing in the user info data",
                        config.groupsClaim().get());
                return userDetails;
            }

            // Each element is turned into text with asText, so a numeric entry 42 becomes "42",
            // and repeated entries collapse into one set member.
            final Set<String> groups = StreamSupport.stream(groupsNode.spliterator(), false)
                    .map(JsonNode::asText)
                    .collect(Collectors.toSet());
            return userDetails.toBuilder().groupsFromAuthN(groups).build();

        } catch (Exception e) {
            // Failures are logged and swallowed so a team-sync problem never blocks the login that
            // called this.
            log.error("Couldn't process user details", e);
            return userDetails;
        }
    }

    /**
     * Resolves the client secret of an incoming configuration against the stored one: a delete
     * marker becomes an unset value, a keep marker copies the stored encrypted secret, and any
     * other value is passed through as given.
     */
    public AuthServiceBackendDTO prepareConfigUpdate(AuthServiceBackendDTO existingBackend,
                                                     AuthServiceBackendDTO newBackend) {
        OidcAuthServiceBackendConfig newConfig = (OidcAuthServiceBackendConfig) newBackend.config();
        if (newConfig.clientSecret().isDeleteValue()) {
            return newBackend.toBuilder().config(
                    newConfig.toBuilder()
                            .clientSecret(EncryptedValue.createUnset())
                            .build()
            ).build();
        } else if (newConfig.clientSecret().isKeepValue()) {
            // The stored config is only read in the keep case, so existingBackend must be an OIDC
            // backend whenever the new secret asks to keep the old one.
            OidcAuthServiceBackendConfig existingConfig = (OidcAuthServiceBackendConfig) existingBackend.config();
            return newBackend.toBuilder().config(
                    newConfig.toBuilder()
                            .clientSecret(existingConfig.clientSecret())
                            .build()
            ).build();
        }
        return newBackend;
    }

    @VisibleForTesting
    @Override
    public boolean areTokensValid(final OauthTokens tokens) {
        // Sanity check - validate the required claims if these are configured in the authenticator.
        return validateClaims(tokens.idToken(), ((OidcAuthServiceBackendConfig) this.config).claims());
    }

    /**
     * With no required claims configured every token passes; otherwise each configured key and
     * value is registered on the parser, and a missing or differing claim yields false while other
     * parse errors propagate.
     */
    private boolean validateClaims(final String idToken, final Map<String, Object> requiredClaims) {
        if (MapUtils.isEmpty(requiredClaims)) {
            return true;
        }
        // The parser is set to accept unsecured tokens because the signature segment is replaced
        // below, so only claim values are compared here.
        final JwtParserBuilder parser = Jwts.parser().unsecured();
        final String withoutSignature = tokenWithoutSignature(idToken);
        requiredClaims.forEach(parser::require);
        try {
            parser.build().parse(withoutSignature);
            log.debug("Successfully validated claims: {}", requiredClaims);
        } catch (MissingClaimException | IncorrectClaimException e) {
            // Only claim mismatches are turned into false; other exceptions from parsing leave
            // this method.
            log.warn("Invalid token: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Keeps the payload segment between the first and last dots, with both dots, and prefixes the
     * fixed header declaring no algorithm; for a token "h.p.s" the result is that header followed
     * by ".p.".
     */
    @VisibleForTesting
    String tokenWithoutSignature(final String token) {
        return NONE_SIG_HEADER
                + token.substring(token.indexOf('.'), token.lastIndexOf('.') + 1);
    }

}
