/*
 * Turns an encoded SAML authentication response into user details for one auth backend.
 * handleResponse parses the token for the given binding and requires an InResponseTo id. It then
 * asks SAMLAuthnRequestService for the matching stored request and runs the check for that
 * binding; any failure up to here is logged and gives an empty result. Only then does
 * extractAuthDetails read the first assertion, trying configured attribute names before the
 * built-in name sets below. The validator is built once per handler from the same SAMLConfig, and
 * Factory creates a handler for each backend id and config.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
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
     * Built-in email attribute names. extractAttributeValues compares them with lowercased
     * attribute names, so entries in these sets must be lowercase to ever match.
     */
    public static final Set<String> EMAIL_ATTRIBUTE_NAMES = Set.of(
            // Normal attribute
            "mail",
            "email",
            // OID attributes
            "urn:oid:1.2.840.113549.1.9.1",
            // Microsoft Entra ID
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress"
    );

    /**
     * Checked after config.fullNameAttributeNames(); the first value found among all these names
     * becomes the full name.
     */
    public static final Set<String> FULL_NAME_ATTRIBUTE = Set.of(
            // Normal attribute
            "fullname",
            // OID attributes
            "urn:oid:2.16.840.1.113730.3.1.241",
            "urn:oid:2.5.4.3",
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name",
            "http://schemas.xmlsoap.org/claims/commonname"
    );

    public static final Set<String> USER_NAME_ATTRIBUTE_NAMES = Set.of(
            // Normal attribute
            "username",
            // OID attributes
            "urn:oid:1.2.840.113556.1.4.656",
            // Microsoft Entra ID
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn"
    );

    public static final Set<String> FIRST_NAME_ATTRIBUTE_NAMES = Set.of(
            // Normal attribute
            "firstname",
            "givenname",
            // OID attributes
            "urn:oid:2.5.4.42",
            // Microsoft Entra ID
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname"
    );

    public static final Set<String> LAST_NAME_ATTRIBUTE_NAMES = Set.of(
            // Normal attribute
            "lastname",
            "surname",
            // OID attributes
            "urn:oid:2.5.4.4",
            // Microsoft Entra ID
            "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/surname"
    );

    /**
     * Values from every matching group attribute, configured and built-in, are merged into one
     * set.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static final Set<String> GROUP_ATTRIBUTE_NAMES = Set.of(
            // Normal attribute names
            "groups",
            // Microsoft Entra ID
            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups"
    );

    private final SAMLAuthnRequestService samlAuthnRequestService;
    private final String authBackendId;
    /**
     * Created from the same SAMLConfig in the constructor, so validation uses the settings this
     * handler also reads attributes with.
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

    public Optional<SAMLAuthDetails> handleResponse(String token, SAMLBinding samlBinding) {
        final Response parsedResponse;
        try {
            // Parse errors arrive as SAMLException and become an empty result instead of
            // propagating.
            parsedResponse = OpenSAMLParser.parseEncodedParam("SAMLResponse", token, Response.class, samlBinding);
        } catch (SAMLException e) {
            LOG.warn("Failed to parse SAML response: {}", e.getMessage());
            return Optional.empty();
        }

        final String inResponseTo = parsedResponse.getInResponseTo();

        // Without InResponseTo there is no request id to look up, so unsolicited responses stop
        // here.
        if (inResponseTo == null) {
            LOG.warn("The SAML response does not contain an \"InResponseTo\" attribute. " +
                    "This is required to match the response with the request and will enforce one-time-use. " +
                    "If this attribute is missing, it could mean that this is an IdP-initiated login, which is not supported.");
            return Optional.empty();
        }

        // Looks up the stored request for this backend and id, passing the maximum request age.
        // The log below treats an empty result as no unused match, which makes a response for an
        // already used or unknown request fail.
        final Optional<SAMLAuthnRequestDTO> consumedRequest = samlAuthnRequestService.consume(authBackendId, inResponseTo, config.spMaxAuthnRequestAge());

        if (consumedRequest.isEmpty()) {
            LOG.warn("Did not find an unused matching SAML request with ID \"{}\" for the response with ID \"{}\". " +
                    "Response will be rejected.", inResponseTo, parsedResponse.getID());
            return Optional.empty();
        }

        // The switch has one arm per binding. The redirect check also receives the token as a URI,
        // while the POST check gets only the parsed response and the request id.
        final SAMLValidationResult validationResult = switch (samlBinding) {
            case POST -> samlValidator.validateAuthnPostResponse(parsedResponse, inResponseTo);
            case REDIRECT -> samlValidator.validateAuthnRedirectResponse(parsedResponse, inResponseTo, URI.create(token));
        };

        if (!validationResult.isValid()) {
            // message() may be null, so the log line then leaves the reason out instead of
            // printing null.
            if (validationResult.message() != null) {
                LOG.warn("SAML response validation failed: " + validationResult.message());
            } else {
                LOG.warn("SAML response validation failed");
            }
            return Optional.empty();
        }

        return extractAuthDetails(parsedResponse);
    }

    private Optional<SAMLAuthDetails> extractAuthDetails(Response response) {
        // Only the first assertion is read. An empty list throws SAMLException, which
        // handleResponse does not catch, unlike the earlier checks that return empty.
        final Assertion assertion = response.getAssertions().stream().findFirst()
                .orElseThrow(() -> new SAMLException("No SAML assertion found in response"));

        final String nameId = Optional.ofNullable(assertion.getSubject())
                .map(Subject::getNameID)
                .map(XSString::getValue)
                .orElseThrow(() -> new SAMLException("Unable to extract NameID from SAML assertion"));

        // Email is mandatory. Configured names come first, then built-in ones, null values are
        // skipped and the first value wins. Example: with a configured name corpmail, an attribute
        // corpmail=a@x and an attribute mail=b@x, the result is a@x.
        final String email = Stream.concat(
                        extractAttributeValues(assertion, config.emailAttributeNames()).stream(),
                        extractAttributeValues(assertion, EMAIL_ATTRIBUTE_NAMES).stream())
                .filter(value -> value != null)
                .findFirst()
                .orElseThrow(() -> new SAMLException("Unable to extract Email from SAML assertion"));
        // The optional fields use the same order, configured names and then built-in names, and
        // fall back to null when no value is found.
        final String userName = Stream.concat(
                        extractAttributeValues(assertion, config.userNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, USER_NAME_ATTRIBUTE_NAMES).stream()
                )
                .findFirst()
                .orElse(null);
        final String firstName = Stream.concat(
                        extractAttributeValues(assertion, config.firstNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, FIRST_NAME_ATTRIBUTE_NAMES).stream()
                )
                .findFirst()
                .orElse(null);
        final String lastName = Stream.concat(
                        extractAttributeValues(assertion, config.lastNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, LAST_NAME_ATTRIBUTE_NAMES).stream()
                )
                .findFirst()
                .orElse(null);
        final String fullName = Stream.concat(
                        extractAttributeValues(assertion, config.fullNameAttributeNames()).stream(),
                        extractAttributeValues(assertion, FULL_NAME_ATTRIBUTE).stream()
                )
                .findFirst()
                .orElse(null);

        final Set<String> groups = Stream.concat(
                extractAttributeValues(assertion, config.groupAttributeNames()).stream(),
                extractAttributeValues(assertion, GROUP_ATTRIBUTE_NAMES).stream()
        ).collect(Collectors.toSet());

        final SAMLAuthDetails.SAMLUserDetails userDetails = new SAMLAuthDetails.SAMLUserDetails(nameId, email, userName, firstName, lastName, fullName, groups);

        // handleResponse already rejected a missing InResponseTo, so on that path this orElseThrow
        // does not fire.
        final String inResponseTo = Optional.ofNullable(response.getInResponseTo()).orElseThrow();
        // Statements without a session index are skipped, and duplicate indexes collapse in the
        // set.
        final Set<String> sessionIndexes = assertion.getAuthnStatements().stream()
                .flatMap(authnStatement -> Optional.ofNullable(authnStatement.getSessionIndex()).stream())
                .collect(Collectors.toSet());

        return Optional.of(new SAMLAuthDetails(inResponseTo, userDetails, sessionIndexes));
    }

    /**
     * Walks every attribute statement and collects the values of each attribute whose name,
     * lowercased with the English locale, is in the given set, keeping document order. String, URI
     * and any-type values are read as text; other value types are logged and left out. The
     * returned list can be empty but is never null.
     */
    private List<String> extractAttributeValues(Assertion assertion, Set<String> lcAttrNames) {
        final List<String> values = new ArrayList<>();

        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            for (Attribute attribute : statement.getAttributes()) {
                if (lcAttrNames.contains(StringUtils.lowerCase(attribute.getName(), Locale.ENGLISH))) {
                    for (XMLObject value : attribute.getAttributeValues()) {
                        if (value instanceof XSString xsString) {
                            values.add(xsString.getValue());
                        } else if (value instanceof XSURI xsUri) {
                            values.add(xsUri.getURI());
                        } else if (value instanceof XSAny xsAny) {
                            values.add(xsAny.getTextContent());
                        } else {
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
