/*
 * Keeps a SAML backend's stored IdP settings in line with its metadata URL. refresh returns the
 * config unchanged when no URL is set or fetching fails. Otherwise it returns the config rebuilt
 * from fresh metadata and writes it back to the stored backend only when it differs.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;

/**
 * Brings a SAML backend's IdP settings up to date from the IdP's metadata URL before a sign-in,
 * and stores the backend when they changed. When the metadata can't be had, the stored settings
 * are used.
 */
public class SAMLMetadataRefresher {
    private static final Logger LOG = LoggerFactory.getLogger(SAMLMetadataRefresher.class);

    private final SAMLMetadataReceiver metadataReceiver;
    private final DBAuthServiceBackendService backendService;

    @Inject
    public SAMLMetadataRefresher(SAMLMetadataReceiver metadataReceiver, DBAuthServiceBackendService backendService) {
        this.metadataReceiver = metadataReceiver;
        this.backendService = backendService;
    }

    public SAMLAuthServiceBackendConfig refresh(String backendId, SAMLAuthServiceBackendConfig config) {
        if (config.idpMetadataURL().isEmpty()) {
            return config;
        }
        final SAMLAuthServiceBackendConfig refreshed;
        try {
            refreshed = config.withNewIdpMetadata(metadataReceiver.fetchIdpMetadata(config.idpMetadataURL().get().toString()));
        } catch (Exception e) {
            LOG.warn("Couldn't refresh IdP metadata of SAML backend <{}>, using the stored settings: {}", backendId, e.getMessage());
            return config;
        }
        // Config equality keeps this from writing on every sign-in. If the backend record is no
        // longer found, nothing is saved, but the refreshed config is still returned.
        if (!refreshed.equals(config)) {
            backendService.get(backendId).ifPresent(backend -> {
                final AuthServiceBackendDTO updated = backend.toBuilder().config(refreshed).build();
                backendService.save(updated);
                LOG.info("Updated IdP metadata of SAML backend <{}>", backendId);
            });
        }
        return refreshed;
    }
}
