/*
 * Immutable pair holding the access token and the ID token from one code exchange; AutoValue
 * generates the value class, including null checks for both fields.
 */
package org.zennoren.plugins.security.authservice.backend;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class OauthTokens {
    public abstract String accessToken();

    public abstract String idToken();

    public static OauthTokens create(final String accessToken, final String idToken) {
        return new AutoValue_OauthTokens(accessToken, idToken);
    }
}
