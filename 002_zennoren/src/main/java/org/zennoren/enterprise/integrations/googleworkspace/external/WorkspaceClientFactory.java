/*
 * Builds WorkspaceClient instances from stored account settings. getClient resolves Google
 * credentials through GoogleCredentialsFactory and pairs them with the Reports API root URL this
 * factory holds. That URL comes from an optional injected setting and stays null when the setting
 * is absent or blank, in which case each client uses the library's default.
 */
package org.zennoren.enterprise.integrations.googleworkspace.external;

import com.google.auth.oauth2.GoogleCredentials;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.zennoren.enterprise.integrations.google.common.GoogleCredentialsFactory;
import org.graylog2.security.encryption.EncryptedValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceClientFactory {
    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceClientFactory.class);

    /** The setting that points the inputs at another Reports API root URL; Google's by default. */
    public static final String API_URL_SETTING = "google_workspace_api_url";

    private final GoogleCredentialsFactory googleCredentialsFactory;
    private String rootUrl;

    @Inject
    public WorkspaceClientFactory(final GoogleCredentialsFactory googleCredentialsFactory) {
        this.googleCredentialsFactory = googleCredentialsFactory;
    }

    /**
     * Optional injection: when no value is bound, this setter is never called and rootUrl stays
     * null. A non-blank value is trimmed and its trailing slashes collapse to exactly one, e.g.
     * "host/api//" becomes "host/api/" and " / " becomes "/".
     */
    @com.google.inject.Inject(optional = true)
    void setRootUrl(@Named(API_URL_SETTING) String rootUrl) {
        this.rootUrl = rootUrl == null || rootUrl.isBlank() ? null : rootUrl.trim().replaceAll("/+$", "") + "/";
    }

    public WorkspaceClient getClient(final String accountId,
                               final String accountUser,
                               final String path,
                               final EncryptedValue serviceAccountKey,
                               final String clientId) throws Exception {

        LOG.debug("Creating new Workspace client for  Account ID [{}]", accountId);
        final GoogleCredentials credentials = googleCredentialsFactory.forP12PathOrKey(accountId, accountUser, clientId, path, serviceAccountKey);
        return new WorkspaceClient(credentials, rootUrl);
    }
}
