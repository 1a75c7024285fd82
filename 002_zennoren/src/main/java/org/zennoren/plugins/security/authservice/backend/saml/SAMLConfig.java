/*
 * Read-only view that combines the auth-backend and team-sync configs for the SAML handlers. Most
 * methods pass values straight through. Others derive values: IdP certificates become signing
 * credentials, stored SP credentials are decrypted into X.509 credentials, optional attribute
 * names become sets of zero or one element, and SP endpoint URLs are built from the base URL.
 * Nothing is cached, so each call recomputes its result.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValueService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;

public class SAMLConfig {
    private final SAMLAuthServiceBackendConfig backendConfig;
    private final SAMLTeamSyncBackendConfig teamSyncBackendConfig;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public SAMLConfig(@Assisted SAMLAuthServiceBackendConfig backendConfig, @Assisted SAMLTeamSyncBackendConfig teamSyncBackendConfig, EncryptedValueService encryptedValueService) {
        this.backendConfig = backendConfig;
        this.teamSyncBackendConfig = teamSyncBackendConfig;
        this.encryptedValueService = encryptedValueService;
    }

    public String idpEntityId() {
        return backendConfig.idpEntityId();
    }

    public Optional<URI> idpMetadataURL() {
        return backendConfig.idpMetadataURL();
    }

    public Optional<URI> idpSSOServicePOSTBindingURL() {
        return backendConfig.idpSSOServicePOSTBindingURL();
    }

    public Optional<URI> idpSSOServiceRedirectBindingURL() {
        return backendConfig.idpSSOServiceRedirectBindingURL();
    }

    public Optional<URI> idpLogoutServicePOSTBindingURL() {
        return backendConfig.idpLogoutServicePOSTBindingURL();
    }

    public Optional<URI> idpLogoutServiceRedirectBindingURL() {
        return backendConfig.idpLogoutServiceRedirectBindingURL();
    }

    /**
     * Each PEM certificate becomes a signing credential tagged with the IdP entity id, in config
     * order. One unparseable certificate makes the whole call throw.
     */
    public List<X509Credential> idpCertificateCredentials() throws IOException, CertificateException {
        final List<X509Credential> credentials = new ArrayList<>(backendConfig.idpCertificates().size());

        for (String cert : backendConfig.idpCertificates()) {
            final BasicX509Credential credential = new BasicX509Credential(SAMLCredentialUtils.parsePemEncodedCertificate(cert));
            credential.setUsageType(UsageType.SIGNING);
            credential.setEntityId(backendConfig.idpEntityId());
            credentials.add(credential);
        }

        return credentials;
    }

    public String spEntityId() {
        return backendConfig.spEntityId();
    }

    /**
     * Example: with base URL "B/" this returns "B/sso/saml/acs".
     */
    public String spAssertionConsumerServiceURL() {
        return spUrl("/saml/acs");
    }

    public String spSingleLogoutServiceURL() {
        return spUrl("/saml/logout");
    }

    /**
     * Each stored credential is decrypted and parsed on every call. A failing one throws
     * SAMLException from asX509Credential and no list is returned.
     */
    public List<X509Credential> spCredentials() {
       return backendConfig.spCredentials()
                .stream()
                .map(cred -> cred.asX509Credential(encryptedValueService))
                .toList();
    }

    public SAMLBinding spPreferredSSOResponseBinding() {
        return backendConfig.spPreferredSSOResponseBinding();
    }

    public URI spBaseUrl() {
        return backendConfig.spBaseUrl();
    }

    public Duration spMaxAuthnRequestAge() {
        return backendConfig.spMaxAuthnRequestAge();
    }

    /**
     * A missing or blank configured name gives an empty set, so the response handler then falls
     * back to its built-in names only. The same pattern holds for the other attribute-name methods
     * below.
     */
    public Set<String> emailAttributeNames() {
        return backendConfig.idpEmailAttribute()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    public Set<String> userNameAttributeNames() {
        return backendConfig.idpUserNameAttribute()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    public Set<String> firstNameAttributeNames() {
        return backendConfig.idpFirstNameAttribute()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    public Set<String> lastNameAttributeNames() {
        return backendConfig.idpLastNameAttribute()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    public Set<String> fullNameAttributeNames() {
        return backendConfig.idpFullNameAttribute()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    public Set<String> groupAttributeNames() {
        return teamSyncBackendConfig.groupAttributeName()
                .filter(StringUtils::isNotBlank)
                .map(Set::of)
                .orElse(Set.of());
    }

    /**
     * Blank entries are dropped. An empty result means the response handler applies no group
     * restriction.
     */
    public Set<String> allowedGroups() {
        return teamSyncBackendConfig.allowedGroups()
                .stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    // Builds "<base URL>/sso/<path>"
    private String spUrl(final String path) {
        // removeEnd and removeStart strip the joining slashes so none are doubled. Example: base
        // "B/" and path "/saml/logout" give "B/sso/saml/logout". removeStart on the constant
        // always yields "sso".
        return org.graylog2.shared.utilities.StringUtils.f("%s/%s/%s",
                StringUtils.removeEnd(backendConfig.spBaseUrl().toString(), "/"),
                StringUtils.removeStart("/sso", "/"),
                StringUtils.removeStart(path, "/")
        );
    }

    /**
     * Assisted-injection factory that supplies both config objects, while the
     * EncryptedValueService is injected.
     */
    public interface Factory {
        SAMLConfig create(SAMLAuthServiceBackendConfig backendConfig,
                          SAMLTeamSyncBackendConfig teamSyncBackendConfig);
    }
}
