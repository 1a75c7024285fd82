/*
 * Checks SAML 2.0 authentication responses and logout requests from the configured identity
 * provider and returns a SAMLValidationResult holding either success or the first failure message.
 * The public entry points choose the binding: the redirect variants pass the request URI so the
 * query-string signature is verified, and the POST variants pass null so the XML-embedded
 * signature is verified instead. Both message paths compare issuer and destination with
 * SAMLConfig, then send every signature check through doValidateSignature, which builds an
 * OpenSAML trust engine over the configured IdP certificates. Authentication responses also have
 * encrypted assertions decrypted into the response's own assertion list, and each assertion is run
 * through an OpenSAML assertion validator. Instances are made per SAMLConfig through the Factory
 * and hold only the config and the clock skew.
 */
package org.zennoren.plugins.security.authservice.backend.saml;

import com.cronutils.utils.VisibleForTesting;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;

import org.apache.commons.lang3.StringUtils;
import org.graylog2.shared.plugins.ContextClassLoaderSwitcher;
import org.opensaml.core.criterion.EntityIdCriterion;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.criterion.ProtocolCriterion;
import org.opensaml.saml.metadata.criteria.role.impl.EvaluableProtocolRoleDescriptorCriterion;
import org.opensaml.saml.saml2.assertion.ConditionValidator;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SubjectConfirmationValidator;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.assertion.impl.DelegationRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.ProxyRestrictionConditionValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.credential.criteria.impl.EvaluableEntityIDCredentialCriterion;
import org.opensaml.security.credential.criteria.impl.EvaluableUsageCredentialCriterion;
import org.opensaml.security.credential.impl.CollectionCredentialResolver;
import org.opensaml.security.criteria.UsageCriterion;
import org.opensaml.xmlsec.config.impl.DefaultSecurityConfigurationBootstrap;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.CollectionKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.SignableXMLObject;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.impl.BaseSignatureTrustEngine;
import org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;

import static org.graylog2.shared.utilities.StringUtils.f;

public class SAMLValidator {
    private final SAMLConfig config;
    /**
     * Tolerance handed to OpenSAML as saml2.ClockSkew, so time checks on assertions accept
     * timestamps that are off by up to this much.
     */
    private final Duration maxClockSkew;

    /**
     * Production constructor, called by Guice through Factory with the config as the assisted
     * argument; it fixes the clock skew at five minutes.
     */
    @Inject
    public SAMLValidator(@Assisted SAMLConfig config) {
        this.config = config;
        this.maxClockSkew = Duration.ofMinutes(5);
    }

    /**
     * Lets tests choose the clock skew, so time-bound conditions can be exercised with a tighter
     * or looser tolerance.
     */
    @VisibleForTesting
    SAMLValidator(SAMLConfig config, Duration maxClockSkew) {
        this.config = config;
        this.maxClockSkew = maxClockSkew;
    }

    /**
     * Redirect binding: the signature travels in the query string of requestURI, so that URI is
     * passed on for query-signature verification instead of checking an XML signature on the
     * response.
     */
    public SAMLValidationResult validateAuthnRedirectResponse(Response response, String inResponseTo, URI requestURI) {
        return doValidateAuthnResponse(response, inResponseTo, requestURI);
    }

    /**
     * POST binding: the null URI makes doValidateAuthnResponse require an XML signature on the
     * response or on every assertion.
     */
    public SAMLValidationResult validateAuthnPostResponse(Response response, String inResponseTo) {
        return doValidateAuthnResponse(response, inResponseTo, null);
    }

    public SAMLValidationResult validateLogoutPostRequest(LogoutRequest logoutRequest) {
        return doValidateLogoutRequest(logoutRequest, null);
    }

    public SAMLValidationResult validateLogoutRedirectRequest(LogoutRequest logoutRequest, URI requestURI) {
        return doValidateLogoutRequest(logoutRequest, requestURI);
    }

    /*
       Direct message validation of a logout request
     */
    public SAMLValidationResult doValidateLogoutRequest(LogoutRequest logoutRequest, @Nullable URI requestURI) {
        // Runs before any signature work, so a request from another issuer is rejected without
        // touching keys. A missing Issuer element becomes null, which fails the check unless the
        // configured IdP entity ID is also null.
        final String issuer = Optional.ofNullable(logoutRequest.getIssuer()).map(XSString::getValue).orElse(null);
        if (!StringUtils.equals(issuer, config.idpEntityId())) {
            return SAMLValidationResult.invalid(f("Invalid issuer of SAML logout request. Issuer \"%s\" does not " +
                    "match expected issuer \"%s\".", issuer, config.idpEntityId()));
        }

        // With a URI, the query-string signature covers the request. Otherwise the request must
        // carry its own XML signature, checked against the IdP entity ID, which at this point
        // equals the issuer.
        if (requestURI != null) {
            final SAMLValidationResult validationResult = validateSignature(requestURI, issuer);
            if (!validationResult.isValid()) {
                return SAMLValidationResult.invalid(f("Failed signature validation for SAML logout request: %s",
                        validationResult.message()));
            }
        } else {
            if (!logoutRequest.isSigned()) {
                return SAMLValidationResult.invalid("Logout request is not signed.");
            }

            final SAMLValidationResult validationResult = validateSignature(logoutRequest.getSignature(), config.idpEntityId());
            if (!validationResult.isValid()) {
                return SAMLValidationResult.invalid(f("Failed signature validation for SAML logout request: %s",
                        validationResult.message()));
            }
        }

        if (!StringUtils.equals(logoutRequest.getDestination(), config.spSingleLogoutServiceURL())) {
            return SAMLValidationResult.invalid(f("Response destination does not match expected Single Logout Service URL. Expected \"%s\" but got \"%s\"", config.spSingleLogoutServiceURL(), logoutRequest.getDestination()));
        }

        // Only plain NameIDs are accepted; no SP decryption is attempted for logout requests.
        if (logoutRequest.getEncryptedID() != null) {
            return SAMLValidationResult.invalid("Encrypted logout requests are not supported. Please use unencrypted logout requests.");
        }

        return SAMLValidationResult.valid();
    }

    /**
     * Checks run in a fixed order and the first failure is returned. The check for an unsigned
     * response with encrypted assertions comes before decryption, so SP keys are not applied to
     * content that no response signature covers. InResponseTo on the response is only checked for
     * presence here; matching it against the caller's inResponseTo happens per assertion, through
     * the bearer subject confirmation check.
     */
    private SAMLValidationResult doValidateAuthnResponse(Response response, String inResponseTo, @Nullable URI requestURI) {
        final List<String> statusCodes = getStatusCodes(response);
        // Example: a Status with only a Success code gives [Success] and passes. Success with a
        // nested second-level code gives two entries and fails, as does a missing Status, which
        // gives an empty list.
        final boolean isSuccessResponse = statusCodes.equals(List.of(StatusCode.SUCCESS));
        if (!isSuccessResponse) {
            return SAMLValidationResult.invalid(f("Expected success status code [%s] but got %s.", StatusCode.SUCCESS, statusCodes));
        }

        if (!response.isSigned() && !response.getEncryptedAssertions().isEmpty()) {
            return SAMLValidationResult.invalid("Response is not signed but contains encrypted assertions. Decrypting untrusted content is not allowed.");
        }

        final String responseIssuer = Optional.ofNullable(response.getIssuer()).map(XSString::getValue).orElse(null);
        if (!StringUtils.equals(responseIssuer, config.idpEntityId())) {
            return SAMLValidationResult.invalid(f("Invalid issuer of SAML response. Issuer \"%s\" does not " +
                    "match expected issuer \"%s\".", responseIssuer, config.idpEntityId()));
        }

        if (StringUtils.isBlank(response.getInResponseTo())) {
            return SAMLValidationResult.invalid(f("Missing \"InResponseTo\" attribute. IdP initiated login is " +
                    "not supported."));
        }

        if (!StringUtils.equals(response.getDestination(), config.spAssertionConsumerServiceURL())) {
            return SAMLValidationResult.invalid(f("Response destination does not match expected ACS URL. Expected \"%s\" but got \"%s\"", config.spAssertionConsumerServiceURL(), response.getDestination()));
        }

        if (requestURI != null) {
            final SAMLValidationResult validationResult = validateSignature(requestURI, responseIssuer);
            if (!validationResult.isValid()) {
                return SAMLValidationResult.invalid(f("Failed signature validation for SAML response: %s",
                        validationResult.message()));
            }
        } else {
            // check for signed response or signed assertion
            if (!response.isSigned() && !response.getAssertions().stream().allMatch(SignableXMLObject::isSigned)) {
                return SAMLValidationResult.invalid("Either the response or all assertions must be signed.");
            }

            // Assertion signatures are not checked here. validateAssertion checks each signed
            // assertion after decryption, so decrypted assertions are covered too.
            if (response.isSigned()) {
                final SAMLValidationResult validationResult = validateSignature(response.getSignature(), responseIssuer);
                if (!validationResult.isValid()) {
                    return SAMLValidationResult.invalid(f("Failed signature validation for SAML response: %s", validationResult.message()));
                }
            }
        }

        // Decrypted assertions are appended to response.getAssertions(), so the loop below
        // validates them together with the plain ones. A decryption failure throws SAMLException
        // instead of returning a result.
        if (!response.getEncryptedAssertions().isEmpty()){
            decryptAssertions(response);
        }

        for (Assertion assertion : response.getAssertions()) {
            final SAMLValidationResult validationResult = validateAssertion(assertion, inResponseTo);
            if (!validationResult.isValid()) {
                return validationResult;
            }
        }

        return SAMLValidationResult.valid();
    }

    /**
     * Issuer and signature are checked by hand first because the validator built by
     * assertionValidator skips signatures. That validator then handles conditions, audience,
     * subject confirmation and timing from the context parameters below.
     */
    private SAMLValidationResult validateAssertion(Assertion assertion, String inResponseTo) {
        final String assertionIssuer = Optional.ofNullable(assertion.getIssuer()).map(XSString::getValue).orElse(null);
        if (!StringUtils.equals(assertionIssuer, config.idpEntityId())) {
            return SAMLValidationResult.invalid(f("Invalid issuer of SAML assertion \"%s\". Issuer \"%s\" does not " +
                    "match expected issuer \"%s\".", assertion.getID(), assertionIssuer, config.idpEntityId()));
        }

        if (assertion.isSigned()) {
            final SAMLValidationResult validationResult = validateSignature(assertion.getSignature(), assertionIssuer);
            if (!validationResult.isValid()) {
                return SAMLValidationResult.invalid(f("Failed signature validation for SAML assertion \"%s\": %s", assertion.getID(), validationResult.message()));
            }
        }

        // Map.of rejects null values, so inResponseTo and every config value used here must be
        // non-null, or construction throws before the try block. Recipients are limited to the ACS
        // URL and audiences to the SP entity ID.
        final Map<String, Object> validationConfig = Map.of(
                "saml2.SubjectConfirmation.ValidRecipients", Set.of(config.spAssertionConsumerServiceURL()),
                "saml2.SubjectConfirmation.ValidInResponseTo", inResponseTo,
                "saml2.ValidIssuers", Set.of(config.idpEntityId()),
                "saml2.Conditions.ValidAudiences", Set.of(config.spEntityId()),
                "saml2.ClockSkew", this.maxClockSkew
        );
        final ValidationContext validationContext = new ValidationContext(validationConfig);
        final SAML20AssertionValidator validator = assertionValidator();
        try {
            final ValidationResult result = validator.validate(assertion, validationContext);
            // Any result other than VALID, including INDETERMINATE, falls through to the failure
            // message OpenSAML left in the context.
            if (result == ValidationResult.VALID) {
                return SAMLValidationResult.valid();
            }
        } catch (Exception e) {
            return SAMLValidationResult.invalid(f("Error while validating assertion \"%s\": %s", assertion.getID(), e.getMessage()));
        }
        return SAMLValidationResult.invalid(f("Failed validation of SAML assertion \"%s\": %s", assertion.getID(), validationContext.getValidationFailureMessage()));
    }

    /**
     * Builds a fresh validator on every call. Audience, delegation and proxy restriction
     * conditions get the stock OpenSAML checks, a OneTimeUse condition is answered VALID for every
     * instance, and a bearer validator is the only subject confirmation validator registered.
     */
    private static SAML20AssertionValidator assertionValidator() {
        List<ConditionValidator> conditionValidators = List.of(
                new AudienceRestrictionConditionValidator(),
                new DelegationRestrictionConditionValidator(),
                new ProxyRestrictionConditionValidator(),
                new ConditionValidator() {
                    @Nonnull
                    @Override
                    public QName getServicedCondition() {
                        return OneTimeUse.DEFAULT_ELEMENT_NAME;
                    }

                    @Nonnull
                    @Override
                    public ValidationResult validate(@Nonnull Condition condition, @Nonnull Assertion assertion, @Nonnull ValidationContext context) {
                        // accept any OneTimeUse condition
                        return ValidationResult.VALID;
                    }
                }
        );

        List<SubjectConfirmationValidator> subjectValidators = List.of(
                new BearerSubjectConfirmationValidator()
        );

        // validateSignature is overridden to return VALID because doValidateAuthnResponse and
        // validateAssertion verify signatures against the IdP certificates themselves.
        return new SAML20AssertionValidator(conditionValidators, subjectValidators, null, null, null) {
            @Nonnull
            @Override
            protected ValidationResult validateSignature(@Nonnull Assertion token, @Nonnull ValidationContext context) {
                // ignore signature, it is checked separately
                return ValidationResult.VALID;
            }
        };
    }

    /**
     * Verifies an XML-embedded signature in two stages: the profile validator checks only its
     * structure, then doValidateSignature checks it cryptographically. The second argument is used
     * as the issuer entity ID for credential lookup. A SecurityException from the trust engine is
     * wrapped, and doValidateSignature reports it as an invalid result.
     */
    private SAMLValidationResult validateSignature(Signature signature, String inResponseTo) {
        try {
            // this is just the general signature structure. no key/certificates here.
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (Exception e) {
            return SAMLValidationResult.invalid(f("Invalid signature profile: %s", e.getMessage()));
        }
        return doValidateSignature((trustEngine, criteria) -> {
            try {
                return trustEngine.validate(signature, criteria);
            } catch (org.opensaml.security.SecurityException e) {
                throw new SAMLException(e);
            }
        }, inResponseTo);
    }

    /**
     * Verifies an HTTP-Redirect binding signature, which covers the URL-encoded query parameters
     * as they were sent rather than the XML. Values are therefore taken from getRawQuery and are
     * not decoded before being reassembled.
     */
    private SAMLValidationResult validateSignature(URI requestURI, String issuer) {
        final String rawQuery = requestURI.getRawQuery();
        String[] kvPairs = StringUtils.split(rawQuery, "&");
        Map<String, String> rawParams = new HashMap<>();

        // Each pair is split at its first '=' only, so a value containing '=' stays whole. Pairs
        // that do not yield both a name and a value are skipped. Duplicate names are rejected
        // because they would make it ambiguous which value was signed.
        for (String pair : kvPairs) {
            final String[] kv = StringUtils.split(pair, "=", 2);
            if (kv.length == 2) {
                final String name = kv[0];
                final String value = kv[1];

                if (rawParams.containsKey(name)) {
                    return SAMLValidationResult.invalid(f("Duplicate query parameter \"%s\" found in request URL. Make sure that all query parameters only appear once in the request URL.", name));
                }

                rawParams.put(name, value);
            }
        }

        // Both present would leave the signed string ambiguous. With neither, SAMLResponse is
        // looked up, found blank, and produces the missing-parameter error.
        if (rawParams.containsKey("SAMLRequest") && rawParams.containsKey("SAMLResponse")) {
            return SAMLValidationResult.invalid("Found both \"SAMLRequest\" and \"SAMLResponse\" parameters in query string. Unable to verify signature.");
        }

        final String samlObjectParamName = rawParams.containsKey("SAMLRequest") ? "SAMLRequest" : "SAMLResponse";
        final String rawSamlObjectParamValue = rawParams.get(samlObjectParamName);
        if (StringUtils.isBlank(rawSamlObjectParamValue)) {
            return SAMLValidationResult.invalid("Missing \"SAMLRequest\" or \"SAMLResponse\" parameter in request URI.");
        }

        final String rawSigAlgParamValue = rawParams.get("SigAlg");
        if (StringUtils.isBlank(rawSigAlgParamValue)) {
            return SAMLValidationResult.invalid("Missing \"SigAlg\" parameter in request URI.");
        }

        final String rawRelayStateParamValue = rawParams.get("RelayState");

        final String rawSignatureParamValue = rawParams.get("Signature");
        if (StringUtils.isBlank(rawSignatureParamValue)) {
            return SAMLValidationResult.invalid("Missing \"Signature\" parameter in request URI.");
        }

        // Rebuilds the signed octets in the fixed order the binding prescribes, regardless of
        // their order in the URL; RelayState is included only when non-blank. Example:
        // ?Signature=s&SigAlg=a&SAMLResponse=x&RelayState=r gives
        // SAMLResponse=x&RelayState=r&SigAlg=a.
        final String signedQueryString;
        if (StringUtils.isBlank(rawRelayStateParamValue)) {
            signedQueryString = f("%s=%s&SigAlg=%s", samlObjectParamName, rawSamlObjectParamValue, rawSigAlgParamValue);
        } else {
            signedQueryString = f("%s=%s&RelayState=%s&SigAlg=%s", samlObjectParamName, rawSamlObjectParamValue, rawRelayStateParamValue, rawSigAlgParamValue);
        }

        // Only the signature and the algorithm are decoded: the signature from URL encoding and
        // then Base64 into raw bytes, the algorithm into its URI form for the trust engine.
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates to the
        // caller instead of becoming a result.
        final byte[] signedContent = signedQueryString.getBytes(StandardCharsets.UTF_8);
        final byte[] signature = Base64.getDecoder().decode(URLDecoder.decode(rawSignatureParamValue, StandardCharsets.UTF_8));
        final String sigAlg = URLDecoder.decode(rawSigAlgParamValue, StandardCharsets.UTF_8);

        // Raw-bytes variant of the trust engine. The null final argument offers no candidate
        // credential, so the key must come from the configured IdP credentials that match the
        // criteria.
        return doValidateSignature((trustEngine, criteria) -> {
            try {
                return trustEngine.validate(signature, signedContent, sigAlg, criteria, null);
            } catch (org.opensaml.security.SecurityException e) {
                throw new RuntimeException(e);
            }
        }, issuer);
    }

    /**
     * Shared by both signature paths: the caller supplies how to invoke the trust engine, and this
     * method supplies the engine and the criteria. Errors during validation become an invalid
     * result, while errors while building the resolver or engine are thrown as SAMLException.
     */
    private SAMLValidationResult doValidateSignature(BiFunction<BaseSignatureTrustEngine<?>, CriteriaSet, Boolean> validator, String issuer) {
        try {
            // The configured IdP certificates are the only keys the engine resolves from; each
            // configured entry is cast to Credential.
            final List<Credential> credentials = this.config.idpCertificateCredentials().stream()
                    .map(c -> (Credential)c)
                    .toList();
            // this loads the (configured) IdP certificates
            final CollectionCredentialResolver credentialsResolver = new CollectionCredentialResolver(credentials);

            final KeyInfoCredentialResolver keyInfoCredentialResolver = DefaultSecurityConfigurationBootstrap.buildBasicInlineKeyInfoCredentialResolver();
            // that's the main verifier. it's bound to the IdP certificates (credentialsResolver) and the keys included in the IdP message.
            final ExplicitKeySignatureTrustEngine trustEngine = new ExplicitKeySignatureTrustEngine(credentialsResolver, keyInfoCredentialResolver);
            // these are tested against criteria from the SAMLMessage ("assertion")
            final CriteriaSet criteria = new CriteriaSet(
                    new EvaluableEntityIDCredentialCriterion(new EntityIdCriterion(issuer)),
                    new EvaluableProtocolRoleDescriptorCriterion(new ProtocolCriterion("urn:oasis:names:tc:SAML:2.0:protocol")),
                    new EvaluableUsageCredentialCriterion(new UsageCriterion(UsageType.SIGNING))
            );

            // Runs the check with this class's loader as the thread context class loader, so
            // OpenSAML code that resolves classes through the context loader finds the ones
            // available to this plugin.
            return ContextClassLoaderSwitcher.executeWithContextClassLoader(SAMLValidator.class, () -> {
                try {
                    if (!validator.apply(trustEngine, criteria)) {
                        return SAMLValidationResult.invalid("Invalid signature.");
                    }
                } catch (Exception e) {
                    return SAMLValidationResult.invalid(f("Unable to verify signature: %s", e.getMessage()));
                }
                return SAMLValidationResult.valid();
            });
        } catch (Exception e) {
            throw new SAMLException(e);
        }
    }

    /**
     * Decrypts each EncryptedAssertion with the SP's own credentials and appends the result to the
     * response's assertion list, leaving the EncryptedAssertion list unchanged. The chained
     * resolver looks for the encrypted key inline, inside the encrypted element, or through a
     * RetrievalMethod reference, and the SP credentials unwrap it. The null first argument means
     * the data key is never resolved directly.
     */
    private void decryptAssertions(Response response) {
        final List<Credential> credentials = this.config.spCredentials().stream()
                .map(c -> (Credential)c)
                .toList();
        ChainingEncryptedKeyResolver encryptedKeyResolver = new ChainingEncryptedKeyResolver(List.of(
                new InlineEncryptedKeyResolver(),
                new EncryptedElementTypeEncryptedKeyResolver(),
                new SimpleRetrievalMethodEncryptedKeyResolver()));

        Decrypter decrypter = new Decrypter(null, new CollectionKeyInfoCredentialResolver(credentials), encryptedKeyResolver);
        // Each decrypted assertion is rooted in a new DOM document, detached from the encrypted
        // container it came from.
        decrypter.setRootInNewDocument(true);

        final List<Assertion> unencryptedAssertions = response.getAssertions();

        response.getEncryptedAssertions().forEach(assertion -> {
            try {
                unencryptedAssertions.add(decrypter.decrypt(assertion));
            } catch (DecryptionException e) {
                throw new SAMLException("Unable to decrypt assertion: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Collects the top-level status code value and, if present, its directly nested code; deeper
     * levels are ignored.
     */
    private List<String> getStatusCodes(Response response) {
        final Optional<StatusCode> parentCode = Optional.ofNullable(response.getStatus()).map(Status::getStatusCode);
        final Optional<StatusCode> childCode = parentCode.map(StatusCode::getStatusCode);

        return Stream.concat(parentCode.stream(), childCode.stream())
                .map(StatusCode::getValue)
                .toList();
    }

    public interface Factory {
        SAMLValidator create(SAMLConfig config);
    }
}
