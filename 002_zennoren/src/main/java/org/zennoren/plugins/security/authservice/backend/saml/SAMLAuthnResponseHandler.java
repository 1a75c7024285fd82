/*
 * Turns an encoded SAML authentication response from an identity provider into user details, or
 * rejects it. handleResponse parses the token for the given binding and requires an InResponseTo
 * value. It then consumes the matching stored request through the request service, so each
 * response is accepted at most once, and validates the response with a validator built from the
 * same config. Last it applies the allowed-group rule. extractAuthDetails reads the first
 * assertion and takes each user field first from the configured attribute name and then from the
 * built-in well-known names, using extractAttributeValues. Instances are made per auth backend
 * through the assisted-injection Factory, which supplies the backend id and config.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuthnResponseHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SAMLAuthnResponseHandler.class);
    /**
     * These built-in name sets are fallbacks, read after the single configured name for each
     * field, and matching ignores case, so an attribute named "Mail" is found through "mail".
     */
    public static final Set<String> EMAIL_ATTRIBUTE_NAMES = Set.of(
            // RFC 1274
            "mail",
            "email",
            // OID (old)
            "urn:oid:1.2.840.113549.1.9.1",
            // WS-Federation
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"
    );
    public static final Set<String> FULL_NAME_ATTRIBUTE = Set.of(
            "fullname",
            // OID (displayName)
            "urn:oid:2.16.840.1.113730.3.1.241",
            // OID (commonName)
            "urn:oid:2.5.4.3",
            // WS-Federation
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name",
            // Old WS-Federation
            "http://schemas.xmlsoap.org/claims/commonname"
    );
    public static final Set<String> USER_NAME_ATTRIBUTE_NAMES = Set.of(
            "username",
            // OID (userPrincipalName)
            "urn:oid:1.2.840.113556.1.4.656",
            // WS-Federation
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn"
    );
    public static final Set<String> FIRST_NAME_ATTRIBUTE_NAMES = Set.of(
            "firstname",
            "givenname",
            // OID
            "urn:oid:2.5.4.42",
            // WS-Federation
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"
    );
    public static final Set<String> LAST_NAME_ATTRIBUTE_NAMES = Set.of(
            "lastname",
            "surname",
            // OID
            "urn:oid:2.5.4.4",
            // WS-Federation
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"
    );
    public static final Set<String> GROUP_ATTRIBUTE_NAMES = Set.of(
            "groups",
            // WS-Federation
            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"
    );

    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final String authBackendId;
    /**
     * Package-private and built once in the constructor from the same config, so validation uses
     * the settings this handler was created with.
     */
    final SAMLValidator samlValidator;
    private final SAMLConfig config;

    @Inject
    public SAMLAuthnResponseHandler(SAMLAuthnRequestService samlAuthnRequestService,
                                    SAMLValidator.Factory samlValidatorFactory,
                                    @Assisted String authBackendId,
                                    @Assisted SAMLConfig config) {
        this.config = config;
        this.samlValidator = samlValidatorFactory.create(config);
        this.samlAuthnRequestService = samlAuthnRequestService;
        this.authBackendId = authBackendId;
    }

    /**
     * Each rejection this method detects is logged and returned as an empty Optional. A
     * SAMLException from extractAuthDetails (no assertion, no NameID or no email) is not caught
     * here and reaches the caller instead.
     */
    public Optional<SAMLAuthDetails> handleResponse(String token, SAMLBinding samlBinding) {
        final Response parsedResponse;
        try {
            parsedResponse = OpenSAMLParser.parseEncodedParam("SAMLResponse", token, Response.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse SAML response: {}", e.getMessage());
            return Optional.empty();
        }

        // Without this value there is no stored request to match, so the response cannot be tied
        // to a login this service started.
        final String inResponseTo = parsedResponse.getInResponseTo();

        if (inResponseTo == null) {
            LOG.warn("The SAML response does not contain an \"InResponseTo\" attribute. This is required to match the response with the request and will enforce one-time-use. If this attribute is missing, it could mean that this is an IdP-initiated login, which is not supported.");
            return Optional.empty();
        }

        // Consume the matching SAML request so that a response can only be used once.
        final Optional<SAMLAuthnRequestDTO> consumedRequest = samlAuthnRequestService.consume(authBackendId,
                inResponseTo,
                config.spMaxAuthnRequestAge());

        // The request is consumed before validation runs, so a response that later fails
        // validation has still used up its request. Sending the same response again then finds
        // nothing and is rejected here.
        if (consumedRequest.isEmpty()) {
            LOG.warn("Did not find an unused matching SAML request with ID \"{}\" for the response with ID \"{}\". Response will be rejected.", inResponseTo, parsedResponse.getID());
            return Optional.empty();
        }

        // The switch covers both bindings. Only the redirect path also receives the raw token,
        // parsed as a URI, alongside the parsed response.
        final SAMLValidationResult validationResult = switch (samlBinding) {
            case POST -> samlValidator.validateAuthnPostResponse(parsedResponse, inResponseTo);
            case REDIRECT -> samlValidator.validateAuthnRedirectResponse(parsedResponse, inResponseTo, URI.create(token));
        };

        if (!validationResult.isValid()) {
            if (validationResult.message() != null) {
                LOG.warn("SAML response validation failed: " + validationResult.message());
            } else
                LOG.warn("SAML response validation failed");
            return Optional.empty();
        }

        final Optional<SAMLAuthDetails> authDetails = extractAuthDetails(parsedResponse);

        // An empty allowed-group set means no group restriction. Example: allowed {admins} and
        // user groups {dev, admins} intersect in {admins}, so the user passes; user groups {dev}
        // give an empty intersection and the login is rejected.
        if (authDetails.isPresent() && !config.allowedGroups().isEmpty()) {
            final SAMLAuthDetails.SAMLUserDetails userDetails = authDetails.get().userDetails();
            final Set<String> groups = userDetails.groups();
            if (Sets.intersection(config.allowedGroups(), groups).isEmpty()) {
                LOG.warn("User {} is not a member of any allowed group: {}", userDetails, config.allowedGroups());
                return Optional.empty();
            }
        }

        return authDetails;
    }

    /**
     * Uses only the first assertion and throws SAMLException if there is none or it has no NameID
     * or email. userName, firstName, lastName and fullName are null when no matching attribute
     * exists.
     */
    private Optional<SAMLAuthDetails> extractAuthDetails(Response response) {
        // Ok, so we can use the first entry in the list, but do we have to check the type of the assertion?
        // What are the use-cases for the different types of assertions?
        final Assertion assertion = response.getAssertions().stream()
                .findFirst()
                .orElseThrow(() -> new SAMLException("No SAML assertion found in response"));

        // Each step in the chain returns empty on null, so a missing Subject, a missing NameID or
        // a missing value all end in the same exception.
        final String nameId = Optional.ofNullable(assertion.getSubject())
                .map(Subject::getNameID)
                .map(XSString::getValue)
                .orElseThrow(() -> new SAMLException("Unable to extract NameID from SAML assertion"));

        // Configured-name values come first in the concatenated stream, so findFirst prefers them
        // over the built-ins. Email is the only field with a null filter and the only one that is
        // mandatory.
        final String email = Stream.concat(
                        extractAttributeValues(assertion, config.emailAttributeNames()).stream(),
                        extractAttributeValues(assertion, EMAIL_ATTRIBUTE_NAMES).stream())
                .filter(value -> value != null)
                .findFirst()
                .orElseThrow(() -> new SAMLException("Unable to extract Email from SAML assertion"));
        final String userName = Stream.concat(extractAttributeValues(assertion, config.userNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, USER_NAME_ATTRIBUTE_NAMES).stream())
                .findFirst()
                .orElse(null);
        final String firstName = Stream.concat(
                        extractAttributeValues(assertion, config.firstNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, FIRST_NAME_ATTRIBUTE_NAMES).stream())
                .findFirst()
                .orElse(null);
        final String lastName = Stream.concat(
                        extractAttributeValues(assertion, config.lastNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, LAST_NAME_ATTRIBUTE_NAMES).stream())
                .findFirst()
                .orElse(null);
        final String fullName = Stream.concat(
                        extractAttributeValues(assertion, config.fullNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, FULL_NAME_ATTRIBUTE).stream())
                .findFirst()
                .orElse(null);
        // Groups collect every value from both sources rather than the first, and duplicates
        // collapse in the set.
        final Set<String> groups = Stream.concat(
                        extractAttributeValues(assertion, config.groupAttributeNames()).stream(),
                        extractAttributeValues(assertion, GROUP_ATTRIBUTE_NAMES).stream())
                .collect(Collectors.toSet());

        final SAMLAuthDetails.SAMLUserDetails userDetails = new SAMLAuthDetails.SAMLUserDetails(
                nameId,
                email,
                userName,
                firstName,
                lastName,
                fullName,
                groups
        );

        // handleResponse has already rejected a null InResponseTo, so this orElseThrow does not
        // fire on that path.
        final String inResponseTo = Optional.ofNullable(response.getInResponseTo()).orElseThrow();

        // Gathers session indexes from every authn statement in the assertion, skipping statements
        // without one; repeated indexes collapse into one entry.
        final Set<String> sessionIndexes = assertion.getAuthnStatements().stream()
                .flatMap(authnStatement -> Optional.ofNullable(authnStatement.getSessionIndex()).stream())
                .collect(Collectors.toSet());

        return Optional.of(new SAMLAuthDetails(inResponseTo, userDetails, sessionIndexes));
    }

    /**
     * Walks every attribute statement and attribute in document order and collects all values of
     * attributes whose name matches any entry in attrNames, ignoring case. Among several matching
     * names the order follows their position in the assertion, not the set.
     */
    private List<String> extractAttributeValues(final Assertion assertion, final Set<String> attrNames) {
        final List<String> values = new ArrayList<>();
        for (final AttributeStatement statement : assertion.getAttributeStatements()) {
            for (final Attribute attribute : statement.getAttributes()) {
                if (attrNames.stream().anyMatch(attr -> attr.equalsIgnoreCase(attribute.getName()))) {
                    for (final XMLObject value : attribute.getAttributeValues()) {
                        switch (value) {
                            case XSString xsString -> values.add(xsString.getValue());
                            case XSURI xsUri -> values.add(xsUri.getURI());
                            case XSAny xsAny -> values.add(xsAny.getTextContent());
                            // Values of any other type are skipped with a warning, so an attribute
                            // holding only such values adds nothing to the list.
                            default ->
                                    LOG.warn("Unsupported attribute value type \"{}\" for attribute \"{}\"", value.getClass(), attribute.getName());
                        }
                    }
                }
            }
        }

        return values;
    }

    public interface Factory {
        SAMLAuthnResponseHandler create(String authBackendId, SAMLConfig config);
    }
}
