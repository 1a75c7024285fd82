package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What an identity provider's metadata document says: where it was read, the IdP's entity ID, its
 * sign-on and logout endpoints per binding (null when it has none), and its signing certificates
 * (PEM).
 */
public record SAMLIdpMetadata(@JsonProperty("url") String url,
                              @JsonProperty("entity_id") String entityId,
                              @JsonProperty("sso_service_redirect_binding_url") @Nullable URI ssoServiceRedirectBindingUrl,
                              @JsonProperty("sso_service_post_binding_url") @Nullable URI ssoServicePostBindingUrl,
                              @JsonProperty("logout_service_redirect_binding_url") @Nullable URI logoutServiceRedirectBindingUrl,
                              @JsonProperty("logout_service_post_binding_url") @Nullable URI logoutServicePostBindingUrl,
                              @JsonProperty("certificates") List<String> certificates) {
}
