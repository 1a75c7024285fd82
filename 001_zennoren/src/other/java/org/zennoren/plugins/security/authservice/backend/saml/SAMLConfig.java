/*
 * Wraps the stored SAML backend and team-sync settings and gives the rest of the SAML code values
 * derived from them. Most getters pass backend settings straight through. The others build IdP
 * signing credentials from PEM certificates, turn stored SP credentials into X509 credentials with
 * the encryption service, assemble SP endpoint URLs from the base URL, and reduce the optional
 * attribute-name settings to sets with zero or one element. Factory builds an instance from the
 * two assisted configs, with the encryption service injected.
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

import org.apache.commons.lang3.StringUtils;
import org.graylog2.security.encryption.EncryptedValueService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;

import static org.graylog2.shared.utilities.StringUtils.f;

public class SAMLConfig {
    private final SAMLAuthServiceBackendConfig backendConfig;
    private final SAMLTeamSyncBackendConfig teamSyncBackendConfig;
    private final EncryptedValueService encryptedValueService;

    @Inject
    public SAMLConfig(@Assisted SAMLAuthServiceBackendConfig backendConfig,
                      @Assisted SAMLTeamSyncBackendConfig teamSyncBackendConfig,
                      EncryptedValueService encryptedValueService) {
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
     * Each configured PEM certificate becomes one signing credential tagged with the IdP entity
     * id, in list order. If parsing throws, the exception propagates and no partial list is
     * returned.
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

    public String spAssertionConsumerServiceURL() {
        return spUrl("/saml/acs");
    }

    public String spSingleLogoutServiceURL() {
        return spUrl("/saml/logout");
    }

    /**
     * Each stored SP credential is converted with the encryption service, in order, into an
     * unmodifiable list.
     */
    public List<X509Credential> spCredentials() {
        return backendConfig.spCredentials().stream().map(cred -> cred.asX509Credential(encryptedValueService)).toList();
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
     * A blank or absent setting gives an empty set, so only the built-in names are tried;
     * otherwise the set holds just the configured name.
     */
    public Set<String> emailAttributeNames() {
        return backendConfig.idpEmailAttribute().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    public Set<String> userNameAttributeNames() {
        return backendConfig.idpUserNameAttribute().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    public Set<String> firstNameAttributeNames() {
        return backendConfig.idpFirstNameAttribute().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    public Set<String> lastNameAttributeNames() {
        return backendConfig.idpLastNameAttribute().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    public Set<String> fullNameAttributeNames() {
        return backendConfig.idpFullNameAttribute().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    /**
     * Reads from the team-sync config instead of the backend config, with the same rule that a
     * blank setting means an empty set.
     */
    public Set<String> groupAttributeNames() {
        return teamSyncBackendConfig.groupAttributeName().filter(StringUtils::isNotBlank).map(Set::of).orElse(Set.of());
    }

    /**
     * Strips the trailing slash from the base URL and the leading slash from path, then joins them
     * with sso between, so the result is the same whether or not the base URL ends in a slash.
     */
    private String spUrl(String path) {
        return f("%s/%s/%s",
                StringUtils.removeEnd(backendConfig.spBaseUrl().toString(), "/"),
                StringUtils.removeStart("/sso", "/"),
                StringUtils.removeStart(path, "/")
        );
    }

    public interface Factory {
        SAMLConfig create(SAMLAuthServiceBackendConfig backendConfig, SAMLTeamSyncBackendConfig teamSyncBackendConfig);
    }
}
