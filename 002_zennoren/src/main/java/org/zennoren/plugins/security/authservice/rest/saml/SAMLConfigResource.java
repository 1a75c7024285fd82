/*
 * Serves the REST endpoints under /saml/config that help set up a SAML backend. It can generate a
 * new self-signed service-provider key pair as PEM text, fetch identity-provider metadata from a
 * URL through the injected receiver, and return the default attribute names the response handler
 * looks for. It can also summarise certificates, either for a stored backend or for a single
 * posted certificate. The endpoints are independent of each other and share only the two injected
 * services. Argument errors become 400 responses, while other failures are wrapped as 500
 * responses carrying the cause's message.
 */
package org.zennoren.plugins.security.authservice.rest.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnResponseHandler;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCertInfo;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCredential;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLCredentialUtils;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLIdpMetadata;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMetadataReceiver;
import org.zennoren.security.authservice.AuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.certutil.CertRequest;
import org.zennoren.security.certutil.CertificateGenerator;
import org.zennoren.security.certutil.KeyPair;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

@Path("/saml/config")
@Tag(name = "SAML/Config", description = "SAML configuration data")
@RequiresAuthentication
public class SAMLConfigResource extends RestResource implements PluginRestResource {
    /**
     * Fetches and parses remote IdP metadata for the metadata endpoint.
     */
    private final SAMLMetadataReceiver metadataReceiver;
    /**
     * Looks up stored backends by ID for the details endpoint.
     */
    private final DBAuthServiceBackendService dbService;

    @Inject
    public SAMLConfigResource(SAMLMetadataReceiver metadataReceiver, DBAuthServiceBackendService dbService) {
        this.metadataReceiver = metadataReceiver;
        this.dbService = dbService;
    }

    @GET
    @Path("sp/credentials")
    @Operation(summary = "Generate SP credentials")
    @Produces(MediaType.APPLICATION_JSON)
    public SPCredentialResponse generateSpCredentials() {
        // Nothing is stored: every call returns a fresh key pair that the caller must keep.
        try {
            // The subject embeds a random UUID, so each generated certificate gets a distinct
            // subject; validity runs 3560 days from generation.
            KeyPair keyPair = CertificateGenerator.generate(
                    CertRequest.selfSigned(StringUtils.f("SAML SP Certificate %s", UUID.randomUUID().toString()))
                            .validity(Duration.ofDays(3560))
            );

            // Both the private key and the certificate go through the same PKCS#8 PEM encoder and
            // are returned as strings.
            return new SPCredentialResponse(SAMLCredentialUtils.encodeAsPkcs8Pem(keyPair.privateKey()), SAMLCredentialUtils.encodeAsPkcs8Pem(keyPair.certificate()));
        } catch (Exception e) {
            // Any failure, checked or not, becomes a 500 whose text includes the cause's message.
            throw new InternalServerErrorException(StringUtils.f("Couldn't generate SP credentials: %s", e.getMessage()), e);
        }
    }

    /**
     * Serialized with snake_case JSON keys, private_key and certificate.
     */
    public record SPCredentialResponse(@JsonProperty("private_key") String privateKey,
                                       @JsonProperty("certificate") String certificate) {
    }

    @POST
    @Path("idp/metadata")
    @Operation(summary = "Retrieve IdP metadata URL")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresPermissions("authservicebackend:create")
    @NoAuditEvent("Only fetching metadata, no changes to the system")
    public SAMLIdpMetadata getIdpMetadata(@RequestBody(required = true) @NotNull MetadataRequest request) {
        try {
            // Only IllegalArgumentException from the receiver is mapped to 400; any other
            // exception propagates unchanged.
            return metadataReceiver.fetchIdpMetadata(request.url());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Deserializing a request with a blank or missing url fails inside the compact constructor,
     * before the endpoint method runs.
     */
    public record MetadataRequest(@JsonProperty("url") String url) {
        public MetadataRequest {
            StringUtils.requireNonBlank(url);
        }
    }

    @GET
    @Path("idp/default-attribute-mapping")
    @Operation(summary = "Retrieve the IdP default attribute mapping")
    @Produces(MediaType.APPLICATION_JSON)
    public DefaultAttributeMapping getIdpDefaultAttributeMapping() {
        // Exposes the handler's static attribute-name sets as they stand, one set per user field,
        // so changing those constants changes this response.
        return new DefaultAttributeMapping(SAMLAuthnResponseHandler.USER_NAME_ATTRIBUTE_NAMES, SAMLAuthnResponseHandler.EMAIL_ATTRIBUTE_NAMES, SAMLAuthnResponseHandler.FIRST_NAME_ATTRIBUTE_NAMES, SAMLAuthnResponseHandler.LAST_NAME_ATTRIBUTE_NAMES, SAMLAuthnResponseHandler.FULL_NAME_ATTRIBUTE, SAMLAuthnResponseHandler.GROUP_ATTRIBUTE_NAMES);
    }

    public record DefaultAttributeMapping(
            @JsonProperty("user_name") Set<String> username,
            @JsonProperty("email") Set<String> email,
            @JsonProperty("first_name") Set<String> firstName,
            @JsonProperty("last_name") Set<String> lastName,
            @JsonProperty("full_name") Set<String> fullName,
            @JsonProperty("groups") Set<String> groups) {
    }

    @GET
    @Path("details/{backendId}")
    @Operation(summary = "Retrieve backend details")
    @Produces(MediaType.APPLICATION_JSON)
    public BackendDetails getBackendDetails(@Parameter(name = "backendId", required = true) @PathParam("backendId") String backendId) {
        // The permission is scoped to the requested backend ID and is checked before the backend
        // is looked up.
        checkPermission("authservicebackend:read", backendId);

        // An unknown ID yields 404; only the stored config is used further.
        final AuthServiceBackendConfig config = dbService.get(backendId).orElseThrow(() ->
                        new NotFoundException(StringUtils.f(
                                "No such backend with ID %s",
                                backendId)))
                .config();

        // Any stored config that is not a SAML config falls through to the 400 at the end.
        if (config instanceof SAMLAuthServiceBackendConfig samlConfig) {
            try {
                final Map<String, SAMLCertInfo> idpCerts = SAMLCredentialUtils.getCertInfo(samlConfig.idpCertificates());
                // SP credentials are reduced to their certificates, so private keys never reach
                // the response.
                final Map<String, SAMLCertInfo> spCerts = SAMLCredentialUtils.getCertInfo(samlConfig.spCredentials().stream()
                        .map(SAMLCredential::certificate)
                        .toList());

                return new BackendDetails(backendId, idpCerts, spCerts);
            } catch (Exception e) {
                // Certificate parsing errors for either list surface as 500 rather than 400.
                throw new InternalServerErrorException(StringUtils.f("Couldn't create backend details: %s", e.getMessage()), e);
            }
        }

        // Reached only when the backend exists but its config is of another type.
        throw new BadRequestException("Invalid SAML backend configuration");
    }

    public record BackendDetails(
            @JsonProperty("id") String backendId,
            @JsonProperty("idp_certs") Map<String, SAMLCertInfo> idpCerts,
            @JsonProperty("sp_certs") Map<String, SAMLCertInfo> spCerts
    ) {
    }

    @POST
    @Path("certinfo")
    @Operation(summary = "Retrieve certificate info")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @NoAuditEvent("Only fetching certificate metadata, no changes to the system")
    public SAMLCertInfo getCertificateInfo(@RequestBody(required = true) @Valid CertInfoRequest request) {
        try {
            // The single certificate is wrapped in a list and the first map value is returned. An
            // empty result throws IllegalArgumentException, which the catch below also turns into
            // a 500.
            return SAMLCredentialUtils.getCertInfo(List.of(request.certificate()))
                    .values()
                    .stream()
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No certificate information found"));

        } catch (Exception e) {
            throw new InternalServerErrorException(StringUtils.f("Couldn't get certificate information: %s", e.getMessage()), e);
        }
    }

    public record CertInfoRequest(@JsonProperty("certificate") @NotBlank String certificate) {
        public CertInfoRequest {
            StringUtils.requireNonBlank(certificate);
        }
    }

}
