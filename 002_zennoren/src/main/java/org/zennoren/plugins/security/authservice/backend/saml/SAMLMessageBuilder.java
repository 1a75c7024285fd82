/*
 * Produces the outgoing SAML messages for one SAMLConfig: authentication requests and logout
 * responses, each either as a full redirect URL or as a Base64 form value. Each public method
 * first resolves the matching IdP endpoint from the config and throws SAMLException when it is
 * absent. It then builds the XML object with a fresh "_"+UUID ID, the current instant and our SP
 * entity ID as issuer, and hands it to redirectLocation or postValue for encoding and signing. The
 * request builders also return the request ID, which a caller can match against a response's
 * InResponseTo.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nullable;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * Builds the messages we send to the identity provider: authentication requests and responses to
 * its logout requests, for the redirect binding (deflated, Base64, in the URL, with the query
 * signed) or the POST binding (Base64 form field, the XML signed). Messages are signed with the
 * first SP credential; with none they go unsigned.
 */
public class SAMLMessageBuilder {
    /**
     * RSA-SHA256 is used both for the redirect query signature and for the XML signature of POST
     * messages, so the first SP credential must be usable for RSA signing.
     */
    private static final String SIGNATURE_ALGORITHM = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;

    private final SAMLConfig config;

    public interface Factory {
        SAMLMessageBuilder create(SAMLConfig config);
    }

    @Inject
    public SAMLMessageBuilder(@Assisted SAMLConfig config) {
        this.config = config;
    }

    /**
     * The relay state is optional; null or blank leaves it out of the URL.
     */
    public SAMLAuthnRedirectRequest buildAuthnRedirectRequest(@Nullable String relayState) {
        final URI destination = config.idpSSOServiceRedirectBindingURL()
                .orElseThrow(() -> new SAMLException("No redirect binding URL configured for the IdP's single sign-on service"));
        final AuthnRequest request = authnRequest(destination);
        return new SAMLAuthnRedirectRequest(request.getID(), redirectLocation(destination, "SAMLRequest", request, relayState));
    }

    public SAMLAuthnPostRequest buildAuthnPostRequest() {
        final URI destination = config.idpSSOServicePOSTBindingURL()
                .orElseThrow(() -> new SAMLException("No POST binding URL configured for the IdP's single sign-on service"));
        final AuthnRequest request = authnRequest(destination);
        return new SAMLAuthnPostRequest(request.getID(), postValue(request));
    }

    /**
     * statusCode is the SAML status URI written into the response; inResponseTo, the ID of the
     * IdP's logout request, may be null.
     */
    public URI buildLogoutRedirectResponse(String statusCode, @Nullable String inResponseTo, @Nullable String relayState) {
        final URI destination = config.idpLogoutServiceRedirectBindingURL()
                .orElseThrow(() -> new SAMLException("No redirect binding URL configured for the IdP's logout service"));
        return redirectLocation(destination, "SAMLResponse", logoutResponse(destination, statusCode, inResponseTo), relayState);
    }

    public String buildLogoutPostResponse(String statusCode, @Nullable String inResponseTo) {
        final URI destination = config.idpLogoutServicePOSTBindingURL()
                .orElseThrow(() -> new SAMLException("No POST binding URL configured for the IdP's logout service"));
        return postValue(logoutResponse(destination, statusCode, inResponseTo));
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(javax.xml.namespace.QName name) {
        OpenSAMLParser.initialize();
        return (T) XMLObjectSupport.buildXMLObject(name);
    }

    private Issuer issuer() {
        final Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(config.spEntityId());
        return issuer;
    }

    private AuthnRequest authnRequest(URI destination) {
        final AuthnRequest request = build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        // The leading underscore keeps the ID a valid XML ID, since a UUID may start with a digit.
        request.setID("_" + UUID.randomUUID());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(Instant.now());
        request.setDestination(destination.toString());
        request.setAssertionConsumerServiceURL(config.spAssertionConsumerServiceURL());
        // Asks the IdP to answer with the binding the SP prefers; any preference other than
        // REDIRECT means POST.
        request.setProtocolBinding(config.spPreferredSSOResponseBinding() == SAMLBinding.REDIRECT
                ? SAMLConstants.SAML2_REDIRECT_BINDING_URI
                : SAMLConstants.SAML2_POST_BINDING_URI);
        request.setIssuer(issuer());
        final NameIDPolicy nameIDPolicy = build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        // AllowCreate lets the IdP create a new identifier for the user.
        nameIDPolicy.setAllowCreate(true);
        request.setNameIDPolicy(nameIDPolicy);
        return request;
    }

    private LogoutResponse logoutResponse(URI destination, String statusCode, @Nullable String inResponseTo) {
        final LogoutResponse response = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(Instant.now());
        response.setDestination(destination.toString());
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        final StatusCode code = build(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(statusCode);
        final Status status = build(Status.DEFAULT_ELEMENT_NAME);
        status.setStatusCode(code);
        response.setStatus(status);
        return response;
    }

    /**
     * Only the first SP credential signs. An empty list gives null, which both callers read as
     * "send unsigned".
     */
    private X509Credential signingCredential() {
        final List<X509Credential> credentials = config.spCredentials();
        return credentials.isEmpty() ? null : credentials.get(0);
    }

    /**
     * The message deflated and Base64-encoded as the given parameter; with a credential, the query
     * (parameter, relay state, SigAlg, in this order) is signed.
     */
    private URI redirectLocation(URI destination, String paramName, SignableSAMLObject message, @Nullable String relayState) {
        // The signature covers the URL-encoded query exactly as built here, in this order, because
        // the receiver recomputes it over the same string. Reordering or re-encoding parameters
        // after signing breaks verification.
        final StringBuilder query = new StringBuilder(paramName).append('=').append(encode(deflate(serialize(message))));
        if (relayState != null && !relayState.isBlank()) {
            query.append("&RelayState=").append(encode(relayState));
        }
        final X509Credential credential = signingCredential();
        if (credential != null) {
            // SigAlg must be inside the signed query, so it is appended before signing and
            // Signature after it.
            query.append("&SigAlg=").append(encode(SIGNATURE_ALGORITHM));
            try {
                final byte[] signature = XMLSigningUtil.signWithURI(credential, SIGNATURE_ALGORITHM,
                        query.toString().getBytes(StandardCharsets.UTF_8));
                query.append("&Signature=").append(encode(Base64.getEncoder().encodeToString(signature)));
            } catch (Exception e) {
                throw new SAMLException("Unable to sign SAML message: " + e.getMessage(), e);
            }
        }
        // When the configured endpoint already has a query, the parameters are joined with '&'; an
        // endpoint ending in "?x=1" becomes "?x=1&SAMLRequest=...".
        final String separator = destination.getRawQuery() == null ? "?" : "&";
        return URI.create(destination + separator + query);
    }

    /**
     * The message, signed when there is a credential, Base64-encoded.
     */
    private String postValue(SignableSAMLObject message) {
        final X509Credential credential = signingCredential();
        if (credential != null) {
            // The Signature must be attached before marshalling, and signObject must run after it,
            // because signing works on the marshalled DOM. serialize() then reuses that DOM, so
            // the signature stays in the output.
            final Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
            signature.setSigningCredential(credential);
            signature.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
            signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            message.setSignature(signature);
            try {
                XMLObjectSupport.marshall(message);
                Signer.signObject(signature);
            } catch (Exception e) {
                throw new SAMLException("Unable to sign SAML message: " + e.getMessage(), e);
            }
        }
        return Base64.getEncoder().encodeToString(serialize(message));
    }

    private static byte[] serialize(SignableSAMLObject message) {
        try {
            // Reusing an existing DOM keeps the signature computed in postValue in the bytes
            // written; unsigned messages are marshalled here for the first time.
            final org.w3c.dom.Element element = message.getDOM() != null ? message.getDOM() : XMLObjectSupport.marshall(message);
            return SerializeSupport.nodeToString(element).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SAMLException("Unable to write SAML message: " + e.getMessage(), e);
        }
    }

    private static String deflate(byte[] xml) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap=true gives raw DEFLATE without the zlib header and checksum, as the redirect
        // binding expects. Closing the stream in try-with-resources finishes the deflate before
        // the bytes are read.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            deflater.write(xml);
        } catch (java.io.IOException e) {
            throw new SAMLException("Unable to deflate SAML message", e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as '+' and percent-escapes Base64's '+', '/' and '=' so they
        // survive in the query.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
