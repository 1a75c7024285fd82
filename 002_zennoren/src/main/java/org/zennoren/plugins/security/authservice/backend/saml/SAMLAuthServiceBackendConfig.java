/*
 * Holds the immutable settings of a SAML authentication backend. These cover the IdP entity ID,
 * endpoint URLs and certificates, optional attribute names for user fields, and the SP base URL,
 * entity ID, credentials, preferred response binding and maximum request age. Jackson reads JSON
 * through the generated builder, starting from Builder.create() so that defaults are in place
 * before any JSON property is applied. withNewIdpMetadata copies a config and replaces its IdP
 * values from a SAMLIdpMetadata. validate reports problems as field-keyed errors in a
 * ValidationResult instead of throwing.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.graylog2.plugin.rest.ValidationResult;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * AutoValue generates the implementation and builder; the "saml" type name matches the type value
 * that Builder.create() sets, so serialized configs carry it consistently.
 */
@AutoValue
@JsonDeserialize(builder = SAMLAuthServiceBackendConfig.Builder.class)
@JsonTypeName("saml")
public abstract class SAMLAuthServiceBackendConfig implements AuthServiceBackendConfig {

    /**
     * Serialized as "disabled" or "at_login"; a builder made through create() starts at DISABLED
     * when JSON omits the field.
     */
    public enum MetadataRefresh {
        @JsonProperty("disabled") DISABLED,
        @JsonProperty("at_login") AT_LOGIN
    }

    private static final List<String> VALID_URL_SCHEMES = List.of("http", "https");
    /**
     * These names serve as JSON keys for accessors and builder setters and as error keys in
     * validate, so renaming one changes both the wire format and where errors are reported.
     */
    private static final String FIELD_IDP_ENTITY_ID = "idp_entity_id";
    private static final String FIELD_IDP_METADATA_URL = "idp_metadata_url";
    private static final String FIELD_IDP_METADATA_REFRESH = "idp_metadata_refresh";
    private static final String FIELD_IDP_SSO_SERVICE_POST_BINDING_URL = "idp_sso_service_post_binding_url";
    private static final String FIELD_IDP_SSO_SERVICE_REDIRECT_BINDING_URL = "idp_sso_service_redirect_binding_url";
    private static final String FIELD_IDP_LOGOUT_SERVICE_POST_BINDING_URL = "idp_logout_service_post_binding_url";
    private static final String FIELD_IDP_LOGOUT_SERVICE_REDIRECT_BINDING_URL = "idp_logout_service_redirect_binding_url";
    private static final String FIELD_IDP_CERTIFICATES = "idp_certificates";
    private static final String FIELD_IDP_USER_NAME_ATTRIBUTE = "idp_user_name_attribute";
    private static final String FIELD_IDP_EMAIL_ATTRIBUTE = "idp_email_attribute";
    private static final String FIELD_IDP_FIRST_NAME_ATTRIBUTE = "idp_first_name_attribute";
    private static final String FIELD_IDP_LAST_NAME_ATTRIBUTE = "idp_last_name_attribute";
    private static final String FIELD_IDP_FULL_NAME_ATTRIBUTE = "idp_full_name_attribute";
    private static final String FIELD_SP_BASE_URL = "sp_base_url";
    private static final String FIELD_SP_ENTITY_ID = "sp_entity_id";
    private static final String FIELD_SP_CREDENTIALS = "sp_credentials";
    private static final String FIELD_SP_PREFERRED_SSO_RESPONSE_BINDING = "sp_preferred_sso_response_binding";
    private static final String FIELD_SP_MAX_AUTHN_REQUEST_AGE = "sp_max_authn_request_age";

    /**
     * Required: build() rejects an unset value, but an empty or whitespace string still passes
     * build and is only caught by validate.
     */
    @JsonProperty(FIELD_IDP_ENTITY_ID)
    public abstract String idpEntityId();

    /**
     * Optional URL fields become Optional.empty() when the builder receives null or never sets
     * them.
     */
    @JsonProperty(FIELD_IDP_METADATA_URL)
    public abstract Optional<URI> idpMetadataURL();

    @JsonProperty(FIELD_IDP_METADATA_REFRESH)
    public abstract MetadataRefresh idpMetadataRefresh();

    @JsonProperty(FIELD_IDP_SSO_SERVICE_POST_BINDING_URL)
    public abstract Optional<URI> idpSSOServicePOSTBindingURL();

    @JsonProperty(FIELD_IDP_SSO_SERVICE_REDIRECT_BINDING_URL)
    public abstract Optional<URI> idpSSOServiceRedirectBindingURL();

    @JsonProperty(FIELD_IDP_LOGOUT_SERVICE_POST_BINDING_URL)
    public abstract Optional<URI> idpLogoutServicePOSTBindingURL();

    @JsonProperty(FIELD_IDP_LOGOUT_SERVICE_REDIRECT_BINDING_URL)
    public abstract Optional<URI> idpLogoutServiceRedirectBindingURL();

    /**
     * build() accepts an empty list; only validate flags it.
     */
    @JsonProperty(FIELD_IDP_CERTIFICATES)
    public abstract List<String> idpCertificates();

    @JsonProperty(FIELD_IDP_USER_NAME_ATTRIBUTE)
    public abstract Optional<String> idpUserNameAttribute();

    @JsonProperty(FIELD_IDP_EMAIL_ATTRIBUTE)
    public abstract Optional<String> idpEmailAttribute();

    @JsonProperty(FIELD_IDP_FIRST_NAME_ATTRIBUTE)
    public abstract Optional<String> idpFirstNameAttribute();

    @JsonProperty(FIELD_IDP_LAST_NAME_ATTRIBUTE)
    public abstract Optional<String> idpLastNameAttribute();

    @JsonProperty(FIELD_IDP_FULL_NAME_ATTRIBUTE)
    public abstract Optional<String> idpFullNameAttribute();

    /**
     * A plain URI rather than an Optional, so validate wraps it and checks it with required set to
     * true.
     */
    @JsonProperty(FIELD_SP_BASE_URL)
    public abstract URI spBaseUrl();

    @JsonProperty(FIELD_SP_ENTITY_ID)
    public abstract String spEntityId();

    @JsonProperty(FIELD_SP_CREDENTIALS)
    public abstract List<SAMLCredential> spCredentials();

    @JsonProperty(FIELD_SP_PREFERRED_SSO_RESPONSE_BINDING)
    public abstract SAMLBinding spPreferredSSOResponseBinding();

    /**
     * Defaults to five minutes through Builder.create() when not supplied.
     */
    @JsonProperty(FIELD_SP_MAX_AUTHN_REQUEST_AGE)
    public abstract Duration spMaxAuthnRequestAge();

    /**
     * Starts from toBuilder(), so SP settings, attribute names and the refresh mode are kept and
     * only the seven IdP values are replaced. URI.create throws IllegalArgumentException when the
     * metadata URL string is not a valid URI.
     */
    public SAMLAuthServiceBackendConfig withNewIdpMetadata(SAMLIdpMetadata idpMetadata) {
        return toBuilder()
                .idpMetadataURL(URI.create(idpMetadata.url()))
                .idpSSOServiceRedirectBindingURL(idpMetadata.ssoServiceRedirectBindingUrl())
                .idpSSOServicePOSTBindingURL(idpMetadata.ssoServicePostBindingUrl())
                .idpLogoutServiceRedirectBindingURL(idpMetadata.logoutServiceRedirectBindingUrl())
                .idpLogoutServicePOSTBindingURL(idpMetadata.logoutServicePostBindingUrl())
                .idpEntityId(idpMetadata.entityId())
                .idpCertificates(idpMetadata.certificates())
                .build();
    }

    @Override
    public void validate(ValidationResult result) {
        // Every check runs without returning early, so one call can report several errors. For
        // example, a blank entity ID, no SSO URLs and no certificates add three errors.
        if (isBlank(idpEntityId())) {
            result.addError(FIELD_IDP_ENTITY_ID, "IdP entity ID attribute cannot be empty.");
        }

        // Passing false makes absence acceptable; a present value must still be non-blank and use
        // http or https.
        validateUrl(FIELD_IDP_METADATA_URL, "IdP Metadata URL", this::idpMetadataURL, false, result);

        // Either POST or Redirect Binding URLs need to be set.
        validateUrl(FIELD_IDP_SSO_SERVICE_POST_BINDING_URL, "IdP Single Sign-On Service POST binding URL", this::idpSSOServicePOSTBindingURL, false, result);
        // Each SSO URL is optional on its own; the check further down enforces that at least one
        // of the two is present.
        validateUrl(FIELD_IDP_SSO_SERVICE_REDIRECT_BINDING_URL, "IdP Single Sign-On Service redirect binding URL", this::idpSSOServiceRedirectBindingURL, false, result);

        validateUrl(FIELD_IDP_LOGOUT_SERVICE_POST_BINDING_URL, "IdP Single Logout Service POST binding URL", this::idpLogoutServicePOSTBindingURL, false, result);
        validateUrl(FIELD_IDP_LOGOUT_SERVICE_REDIRECT_BINDING_URL, "IdP Single Logout Service redirect binding URL", this::idpLogoutServiceRedirectBindingURL, false, result);

        // The combined error is filed under the POST binding field key even though setting either
        // URL would clear it.
        if (this.idpSSOServicePOSTBindingURL().isEmpty() && this.idpSSOServiceRedirectBindingURL().isEmpty()) {
            result.addError(FIELD_IDP_SSO_SERVICE_POST_BINDING_URL, "IdP Single Sign-On Service POST Binding URL or Redirect Binding URL must be set.");
        }

        if (idpCertificates().isEmpty()) {
            result.addError(FIELD_IDP_CERTIFICATES, "IdP certificates list cannot be empty.");
        }

        // Optional.ofNullable adapts the plain URI to the Optional-based helper, and required=true
        // turns a missing value into an error.
        validateUrl(FIELD_SP_BASE_URL, "SP base URL attribute cannot be empty.", () -> Optional.ofNullable(spBaseUrl()), true, result);

        if (isBlank(spEntityId())) {
            result.addError(FIELD_SP_ENTITY_ID, "SP entity ID attribute cannot be empty.");
        }

        if (spCredentials().isEmpty()) {
            result.addError(FIELD_SP_CREDENTIALS, "SP credentials list cannot be empty.");
        }
    }

    /**
     * Applies three outcomes in order. An absent value is an error only when required. A present
     * value whose string form is blank gets a "cannot be empty" error. Otherwise the scheme must
     * be http or https, ignoring case. At most one error is added per call.
     */
    private void validateUrl(String fieldName, String humanReadableFieldName, Supplier<Optional<URI>> urlSupplier, boolean required, ValidationResult result) {
        final Optional<URI> optionalUri = urlSupplier.get();
        if (optionalUri.isEmpty()) {
            if (required) {
                result.addError(fieldName, f("%s attribute must be set.", humanReadableFieldName));
            }
        } else {
            final URI uri = optionalUri.get();
            if (uri.toString().isBlank()) {
                result.addError(fieldName, f("%s cannot be empty.", humanReadableFieldName));
            } else if (uri.getScheme() == null || !VALID_URL_SCHEMES.contains(uri.getScheme().toLowerCase(Locale.ROOT))) {
                result.addError(fieldName, f("%s must use a \"https\" or \"http\" scheme.", humanReadableFieldName));
            }
        }
    }

    /**
     * Returns a builder prefilled with every current value, which withNewIdpMetadata relies on to
     * keep unrelated fields.
     */
    public abstract SAMLAuthServiceBackendConfig.Builder toBuilder();

    /**
     * Goes through create() so callers get the same defaults as JSON deserialization.
     */
    public static SAMLAuthServiceBackendConfig.Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder implements AuthServiceBackendConfig.Builder<Builder> {

        /**
         * Jackson begins from this instance, so JSON that omits the refresh mode, response binding
         * or request age keeps these defaults. The type is fixed to "saml", and the five attribute
         * names start empty.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SAMLAuthServiceBackendConfig.Builder()
                    .type("saml")
                    .idpMetadataRefresh(MetadataRefresh.DISABLED)
                    .idpUserNameAttribute(null)
                    .idpEmailAttribute(null)
                    .idpFirstNameAttribute(null)
                    .idpLastNameAttribute(null)
                    .idpFullNameAttribute(null)
                    .spPreferredSSOResponseBinding(SAMLBinding.POST)
                    .spMaxAuthnRequestAge(Duration.ofMinutes(5));
        }

        @JsonProperty(FIELD_IDP_ENTITY_ID)
        public abstract Builder idpEntityId(String idpEntityId);

        /**
         * Nullable setters for Optional properties: passing null stores Optional.empty().
         */
        @JsonProperty(FIELD_IDP_METADATA_URL)
        public abstract Builder idpMetadataURL(@Nullable URI idpMetadataURL);

        @JsonProperty(FIELD_IDP_METADATA_REFRESH)
        public abstract Builder idpMetadataRefresh(MetadataRefresh idpMetadataRefresh);

        @JsonProperty(FIELD_IDP_SSO_SERVICE_POST_BINDING_URL)
        public abstract Builder idpSSOServicePOSTBindingURL(@Nullable URI idpSSOServicePOSTBindingURL);

        @JsonProperty(FIELD_IDP_SSO_SERVICE_REDIRECT_BINDING_URL)
        public abstract Builder idpSSOServiceRedirectBindingURL(@Nullable URI idpSSOServiceRedirectBindingURL);

        @JsonProperty(FIELD_IDP_LOGOUT_SERVICE_POST_BINDING_URL)
        public abstract Builder idpLogoutServicePOSTBindingURL(@Nullable URI idpSingleLogoutServicePOSTBindingURL);

        @JsonProperty(FIELD_IDP_LOGOUT_SERVICE_REDIRECT_BINDING_URL)
        public abstract Builder idpLogoutServiceRedirectBindingURL(@Nullable URI idpSingleLogoutServiceRedirectBindingURL);

        @JsonProperty(FIELD_IDP_CERTIFICATES)
        public abstract Builder idpCertificates(List<String> idpCertificates);

        @JsonProperty(FIELD_IDP_USER_NAME_ATTRIBUTE)
        public abstract Builder idpUserNameAttribute(@Nullable String idpUserNameAttribute);

        @JsonProperty(FIELD_IDP_EMAIL_ATTRIBUTE)
        public abstract Builder idpEmailAttribute(@Nullable String idpEmailAttribute);

        @JsonProperty(FIELD_IDP_FIRST_NAME_ATTRIBUTE)
        public abstract Builder idpFirstNameAttribute(@Nullable String idpFirstNameAttribute);

        @JsonProperty(FIELD_IDP_LAST_NAME_ATTRIBUTE)
        public abstract Builder idpLastNameAttribute(@Nullable String idpLastNameAttribute);

        @JsonProperty(FIELD_IDP_FULL_NAME_ATTRIBUTE)
        public abstract Builder idpFullNameAttribute(@Nullable String idpFullNameAttribute);

        @JsonProperty(FIELD_SP_BASE_URL)
        public abstract Builder spBaseUrl(URI spBaseUrl);

        @JsonProperty(FIELD_SP_ENTITY_ID)
        public abstract Builder spEntityId(String spEntityId);

        @JsonProperty(FIELD_SP_CREDENTIALS)
        public abstract Builder spCredentials(List<SAMLCredential> spCredentials);

        @JsonProperty(FIELD_SP_PREFERRED_SSO_RESPONSE_BINDING)
        public abstract Builder spPreferredSSOResponseBinding(SAMLBinding spPreferredSSOResponseBinding);

        @JsonProperty(FIELD_SP_MAX_AUTHN_REQUEST_AGE)
        public abstract Builder spMaxAuthnRequestAge(Duration spMaxAuthnRequestAge);

        /**
         * Throws if idpEntityId, idpCertificates, spBaseUrl, spEntityId or spCredentials were
         * never set, since create() gives defaults only to the other non-Optional fields.
         */
        public abstract SAMLAuthServiceBackendConfig build();
    }
}
