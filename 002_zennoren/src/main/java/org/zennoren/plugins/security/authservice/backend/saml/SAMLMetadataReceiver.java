/*
 * Loads and interprets an identity provider's metadata. fetchIdpMetadata checks the URL scheme and
 * downloads the document with the injected OkHttp client. It parses the document as an
 * EntityDescriptor through OpenSAMLParser, and parse() then reduces the SAML 2.0 IdP role to a
 * SAMLIdpMetadata. Failures in URL checking, fetching and parsing reach the caller as
 * IllegalArgumentException, and a SAMLException from parsing or from reading certificates is
 * wrapped with the URL.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * Fetches an identity provider's metadata document over HTTP(S) and reads its SAML 2.0 IdP role:
 * entity ID, sign-on and logout endpoints per binding, and signing certificates.
 */
public class SAMLMetadataReceiver {
    private final OkHttpClient httpClient;

    @Inject
    public SAMLMetadataReceiver(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * IllegalArgumentException when the URL is not http(s), can't be fetched, or holds no SAML 2.0
     * IdP metadata.
     */
    public SAMLIdpMetadata fetchIdpMetadata(String url) {
        final URI uri;
        // URI.create throws IllegalArgumentException for malformed syntax; it is rethrown with the
        // URL in the message but without the cause.
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid metadata URL <" + url + ">");
        }
        // A relative URL has a null scheme and is rejected here as well.
        if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Metadata URL must use http or https: <" + url + ">");
        }
        final byte[] document;
        // try-with-resources closes the response, and with it the body, whether or not the body
        // was read.
        try (Response response = httpClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
            final ResponseBody body = response.body();
            // A non-2xx status and a missing body both count as failures and are reported with the
            // HTTP code.
            if (!response.isSuccessful() || body == null) {
                throw new IllegalArgumentException("Couldn't fetch metadata from <" + url + ">: HTTP " + response.code());
            }
            document = body.bytes();
        } catch (IOException e) {
            throw new IllegalArgumentException("Couldn't fetch metadata from <" + url + ">: " + e.getMessage(), e);
        }
        try {
            return parse(url, OpenSAMLParser.parse(document, EntityDescriptor.class));
        } catch (SAMLException e) {
            throw new IllegalArgumentException("Invalid metadata from <" + url + ">: " + e.getMessage(), e);
        }
    }

    private static SAMLIdpMetadata parse(String url, EntityDescriptor entityDescriptor) {
        // Only the IdP role for the SAML 2.0 protocol is read; metadata without one is rejected.
        final IDPSSODescriptor idp = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (idp == null) {
            throw new SAMLException("No SAML 2.0 IdP descriptor in metadata of " + entityDescriptor.getEntityID());
        }
        return new SAMLIdpMetadata(url,
                entityDescriptor.getEntityID(),
                location(idp.getSingleSignOnServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI),
                location(idp.getSingleSignOnServices(), SAMLConstants.SAML2_POST_BINDING_URI),
                location(idp.getSingleLogoutServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI),
                location(idp.getSingleLogoutServices(), SAMLConstants.SAML2_POST_BINDING_URI),
                signingCertificates(idp));
    }

    /**
     * Returns the first endpoint whose binding URI equals the wanted one, or null when none does.
     * A malformed location makes URI.create throw IllegalArgumentException, which reaches the
     * caller without the URL prefix.
     */
    private static URI location(List<? extends Endpoint> endpoints, String binding) {
        return endpoints.stream()
                .filter(endpoint -> binding.equals(endpoint.getBinding()))
                .findFirst()
                .map(endpoint -> URI.create(endpoint.getLocation()))
                .orElse(null);
    }

    /**
     * Certificates of key descriptors for signing, or for no stated use, as PEM.
     */
    private static List<String> signingCertificates(IDPSSODescriptor idp) {
        final List<String> certificates = new ArrayList<>();
        for (KeyDescriptor keyDescriptor : idp.getKeyDescriptors()) {
            // A missing use attribute counts as UNSPECIFIED, so keys meant for both purposes are
            // kept; only encryption keys and descriptors without KeyInfo are skipped.
            final UsageType use = Optional.ofNullable(keyDescriptor.getUse()).orElse(UsageType.UNSPECIFIED);
            if (use == UsageType.ENCRYPTION || keyDescriptor.getKeyInfo() == null) {
                continue;
            }
            for (X509Data x509Data : keyDescriptor.getKeyInfo().getX509Datas()) {
                x509Data.getX509Certificates().forEach(certificate -> {
                    try {
                        // Each Base64 certificate is parsed and re-encoded through
                        // encodeAsPkcs8Pem. One unreadable certificate fails the whole metadata
                        // read.
                        final X509Certificate parsed = SAMLCredentialUtils.parseBase64EncodedCertificate(certificate.getValue());
                        certificates.add(SAMLCredentialUtils.encodeAsPkcs8Pem(parsed));
                    } catch (IOException | java.security.cert.CertificateException e) {
                        throw new SAMLException("Unreadable certificate in IdP metadata: " + e.getMessage(), e);
                    }
                });
            }
        }
        return certificates;
    }
}
