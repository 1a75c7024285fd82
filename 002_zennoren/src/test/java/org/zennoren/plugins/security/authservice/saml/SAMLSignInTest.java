package org.zennoren.plugins.security.authservice.saml;

import org.graylog2.Configuration;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import com.sun.net.httpserver.HttpServer;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.security.authservice.backend.saml.OpenSAMLParser;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthServiceBackendConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnPostRequest;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRedirectRequest;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestDTO;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnRequestService;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLAuthnResponseHandler;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLBinding;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLConfig;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLMessageBuilder;
import org.zennoren.plugins.security.authservice.backend.saml.SAMLTeamSyncBackendConfig;
import org.zennoren.security.certutil.CertRequest;
import org.zennoren.security.certutil.CertificateGenerator;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** SAML sign-in: its configuration resource over HTTP (an IdP metadata document served on 127.0.0.1), the messages sent to the IdP and the checks on its answers. */
class SAMLSignInTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static HttpServer idp;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // A freshly generated self-signed certificate, base64 of its DER encoding, fills the
        // X509Certificate element, so the metadata carries a parseable signing certificate.
        final String certificate = Base64.getEncoder().encodeToString(
                CertificateGenerator.generate(CertRequest.selfSigned("idp")).certificate().getEncoded());
        // The metadata offers SSO under both the redirect and POST bindings but logout only under
        // redirect, so the endpoint must report the POST logout URL as null.
        final String metadata = """
                <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" entityID="https://idp.example.org/idp">
                  <md:IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                    <md:KeyDescriptor use="signing"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>%s</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>
                    <md:SingleLogoutService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="https://idp.example.org/slo"/>
                    <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="https://idp.example.org/sso/redirect"/>
                    <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" Location="https://idp.example.org/sso/post"/>
                  </md:IDPSSODescriptor>
                </md:EntityDescriptor>
                """.formatted(certificate);
        idp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        idp.createContext("/metadata", exchange -> {
            final byte[] body = metadata.getBytes(StandardCharsets.UTF_8);
            // No content type is set. The body length in bytes is declared first, and closing the
            // exchange ends the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        idp.start();

        // Port 0 picks a free port, and root_password is the password postJson sends for admin.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseSecurityModule(new Configuration(false, dataDir))));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
        idp.stop(0);
    }

    /**
     * POSTs a JSON body to a host path as admin, with Basic credentials built the same way as in
     * the other host tests.
     */
    private static HttpResponse<String> postJson(String path, String body) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static SAMLConfig samlConfig() {
        // Mirrors the metadata's entity id and URLs but lists no IdP certificates and no SP
        // credentials.
        final SAMLAuthServiceBackendConfig backendConfig = SAMLAuthServiceBackendConfig.builder()
                .idpEntityId("https://idp.example.org/idp")
                .idpSSOServiceRedirectBindingURL(URI.create("https://idp.example.org/sso/redirect"))
                .idpSSOServicePOSTBindingURL(URI.create("https://idp.example.org/sso/post"))
                .idpLogoutServiceRedirectBindingURL(URI.create("https://idp.example.org/slo"))
                .idpCertificates(List.of())
                .spBaseUrl(URI.create("https://logs.example.org/"))
                .spEntityId("https://logs.example.org/sp")
                .spCredentials(List.of())
                .build();
        // The factory combines the backend settings with an empty team sync config into the
        // SAMLConfig that the message builder and response handler both take.
        return host.getInstance(SAMLConfig.Factory.class).create(backendConfig, SAMLTeamSyncBackendConfig.empty());
    }

    @Test
    void readsTheIdentityProvidersMetadataOverHttp() throws Exception {
        // The URL points at the local IdP server's real port; the endpoint fetches and parses the
        // document from there.
        final HttpResponse<String> response = postJson("saml/config/idp/metadata",
                "{\"url\": \"http://127.0.0.1:" + idp.getAddress().getPort() + "/metadata\"}");

        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        // Fields come back in snake_case. The certificate returns in PEM form, hence the BEGIN
        // CERTIFICATE header, and the absent POST logout service appears as an explicit null.
        assertThat(response.body())
                .contains("\"entity_id\":\"https://idp.example.org/idp\"")
                .contains("\"sso_service_redirect_binding_url\":\"https://idp.example.org/sso/redirect\"")
                .contains("\"sso_service_post_binding_url\":\"https://idp.example.org/sso/post\"")
                .contains("\"logout_service_post_binding_url\":null")
                .contains("-----BEGIN CERTIFICATE-----");
    }

    @Test
    void refusesAMetadataUrlThatIsNotHttp() throws Exception {
        // A file URL is refused with 400.
        final HttpResponse<String> response = postJson("saml/config/idp/metadata", "{\"url\": \"file:///etc/passwd\"}");

        assertThat(response.statusCode()).isEqualTo(400);
    }

    @Test
    void anAuthnRequestForTheRedirectBindingNamesTheServiceProviderAndItsConsumerService() {
        // The argument becomes the RelayState, which the IdP sends back unchanged.
        final SAMLAuthnRedirectRequest redirect = host.getInstance(SAMLMessageBuilder.Factory.class).create(samlConfig())
                .buildAuthnRedirectRequest("/search");

        // The encoded request travels in SAMLRequest on the IdP's redirect SSO URL, and the relay
        // state /search is percent-encoded to %2Fsearch.
        assertThat(redirect.location().toString()).startsWith("https://idp.example.org/sso/redirect?SAMLRequest=").contains("&RelayState=%2Fsearch");
        // The redirect binding carries the message deflated, base64-encoded and URL-encoded;
        // parseEncodedParam reverses this to get the AuthnRequest back.
        final AuthnRequest request = OpenSAMLParser.parseEncodedParam("SAMLRequest", redirect.location().toString(), AuthnRequest.class, SAMLBinding.REDIRECT);
        // The id inside the message must equal the id returned beside it, since replies are
        // matched to requests by that id.
        assertThat(request.getID()).isEqualTo(redirect.requestId());
        assertThat(request.getIssuer().getValue()).isEqualTo("https://logs.example.org/sp");
        assertThat(request.getAssertionConsumerServiceURL()).isEqualTo("https://logs.example.org/sso/saml/acs");
        assertThat(request.getDestination()).isEqualTo("https://idp.example.org/sso/redirect");
    }

    @Test
    void aLogoutResponseAnswersTheIdentityProvidersRequest() {
        // Answers a logout request with id _request-1 using the Success status.
        final URI location = host.getInstance(SAMLMessageBuilder.Factory.class).create(samlConfig())
                .buildLogoutRedirectResponse("urn:oasis:names:tc:SAML:2.0:status:Success", "_request-1", null);

        // The reply travels in SAMLResponse on the returned URI and is decoded the same way as the
        // AuthnRequest above.
        final LogoutResponse response = OpenSAMLParser.parseEncodedParam("SAMLResponse", location.toString(), LogoutResponse.class, SAMLBinding.REDIRECT);
        assertThat(response.getInResponseTo()).isEqualTo("_request-1");
        assertThat(response.getStatus().getStatusCode().getValue()).isEqualTo("urn:oasis:names:tc:SAML:2.0:status:Success");
    }

    @Test
    void rejectsAResponseToARequestWeNeverSentAndAnUnsignedOneToARequestWeDid() {
        final SAMLConfig config = samlConfig();
        // Builds a POST-binding request and records its id under backend saml-1, as sending it
        // would, so saml-1's handler knows this request.
        final SAMLAuthnPostRequest sent = host.getInstance(SAMLMessageBuilder.Factory.class).create(config).buildAuthnPostRequest();
        host.getInstance(SAMLAuthnRequestService.class).create(SAMLAuthnRequestDTO.builder()
                .authBackendId("saml-1").requestId(sent.requestId()).createdAt(ZonedDateTime.now(ZoneOffset.UTC)).build());
        // Created for the same backend id, so it looks up recorded requests under saml-1.
        final SAMLAuthnResponseHandler handler = host.getInstance(SAMLAuthnResponseHandler.Factory.class).create("saml-1", config);

        // An InResponseTo that was never recorded yields an empty result.
        assertThat(handler.handleResponse(response("_never-sent"), SAMLBinding.POST)).isEmpty();
        // A reply to the recorded request is still empty, because the response built below carries
        // no signature.
        assertThat(handler.handleResponse(response(sent.requestId()), SAMLBinding.POST)).isEmpty();
        // Input that isn't base64 is also answered with empty rather than an exception.
        assertThat(handler.handleResponse("not base64 at all!", SAMLBinding.POST)).isEmpty();
    }

    private static String response(String inResponseTo) {
        // A minimal Success response for a single NameID, with InResponseTo filled in and
        // Destination set to the SP's consumer URL, and no Signature element anywhere.
        final String xml = """
                <samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion"
                    ID="_r1" Version="2.0" IssueInstant="2026-01-01T00:00:00Z" InResponseTo="%s" Destination="https://logs.example.org/sso/saml/acs">
                  <saml:Issuer>https://idp.example.org/idp</saml:Issuer>
                  <samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
                  <saml:Assertion ID="_a1" Version="2.0" IssueInstant="2026-01-01T00:00:00Z">
                    <saml:Issuer>https://idp.example.org/idp</saml:Issuer>
                    <saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject>
                  </saml:Assertion>
                </samlp:Response>
                """.formatted(inResponseTo);
        // Plain base64 without deflating, which is how the POST binding carries a message.
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }
}
