// Stand-in for the host server's auth service backend: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.security.authservice.test.AuthServiceBackendTestResult;

import javax.annotation.Nullable;
import java.util.Optional;

/** A sign-in service: checks credentials or a token and provisions the user it names. */
public interface AuthServiceBackend {
    Logger log = LoggerFactory.getLogger(AuthServiceBackend.class);

    interface Factory<TYPE extends AuthServiceBackend> {
        TYPE create(AuthServiceBackendDTO backend);
    }

    /** A backend that takes user name and password; none does unless it says so. */
    default Optional<AuthenticationDetails> authenticateAndProvision(AuthServiceCredentials credentials, ProvisionerService provisionerService) {
        return Optional.empty();
    }

    /** A backend that takes a token (authorization code, SAML response); none does unless it says so. */
    default Optional<AuthenticationDetails> authenticateAndProvision(AuthServiceToken token, ProvisionerService provisionerService) {
        return Optional.empty();
    }

    String backendType();

    String backendId();

    String backendTitle();

    AuthServiceBackendTestResult testConnection(@Nullable AuthServiceBackendDTO existingBackendConfig);

    AuthServiceBackendTestResult testLogin(AuthServiceCredentials credentials, @Nullable AuthServiceBackendDTO existingConfig);
}
