package org.zennoren.plugins.securityapp.asset.sources.client;

import org.graylog2.security.encryption.EncryptedValue;

/**
 * The app registration a connector signs in with: tenant, client id and secret, and the cloud the
 * tenant lives in.
 */
public interface MSConnectorConfig {
    String tenantId();

    String clientId();

    EncryptedValue clientSecret();

    MSDeploymentType deploymentType();
}
