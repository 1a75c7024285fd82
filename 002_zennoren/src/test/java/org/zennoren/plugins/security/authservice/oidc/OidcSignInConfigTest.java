package org.zennoren.plugins.security.authservice.oidc;

import org.graylog2.Configuration;
import org.zennoren.plugins.security.EnterpriseSecurityModule;
import com.sun.net.httpserver.HttpServer;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.ValidationResult;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.security.authservice.backend.OidcAuthServiceBackendConfig;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.GlobalAuthServiceConfig;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The OIDC sign-in configuration, served over HTTP by the host for the active backend (the provider's discovery document on 127.0.0.1). */
class OidcSignInConfigTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static HttpServer provider;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 binds a free port; the handler reads the real port back, so the document points
        // at this same server.
        provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/.well-known/openid-configuration", exchange -> {
            // Built inside the handler from the bound port, so the advertised endpoints are
            // base/authorize, base/token and base/logout on this server.
            final String base = "http://127.0.0.1:" + provider.getAddress().getPort();
            final byte[] body = ("{\"authorization_endpoint\": \"" + base + "/authorize\", \"token_endpoint\": \"" + base + "/token\","
                    + " \"end_session_endpoint\": \"" + base + "/logout\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length equals the byte count of the body written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response; until then the host's fetch of the
            // document would not finish.
            exchange.close();
        });
        provider.start();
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
        // stop(0) shuts the provider down without waiting for exchanges still open.
        provider.stop(0);
    }

    private static OidcAuthServiceBackendConfig oidcConfig(String baseUrl) {
        // Only the provider's root is given; the endpoints come from its discovery document. The
        // client secret is encrypted with the host's EncryptedValueService, so the host must
        // already be started.
        return OidcAuthServiceBackendConfig.builder()
                .baseUrl(baseUrl)
                .callbackUrl("http://127.0.0.1:9000/authorization-code/callback")
                .clientId("log-client")
                .clientSecret(host.getInstance(EncryptedValueService.class).encrypt("s3cret"))
                .tokenVerifierConnectTimeout(Duration.ofSeconds(5))
                .build();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path)).header("Authorization", "Basic " + auth).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void givesTheActiveOidcBackendsEndpointsFromTheProvidersDiscoveryDocument() throws Exception {
        final String base = "http://127.0.0.1:" + provider.getAddress().getPort();
        final AuthServiceBackendDTO saved = host.getInstance(DBAuthServiceBackendService.class).save(AuthServiceBackendDTO.builder()
                .title("Corporate sign-in").config(oidcConfig(base)).build());
        // Writing the saved backend's id into GlobalAuthServiceConfig makes it the active backend,
        // which is the one oauth/authconfig describes.
        host.getInstance(ClusterConfigService.class).write(GlobalAuthServiceConfig.Data.create(saved.id()));

        final HttpResponse<String> response = get("oauth/authconfig");

        // as(response.body()) puts the server's body into the failure message if the status is not
        // 200.
        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        // oauth_auth_url must equal the authorization_endpoint from the discovery document, which
        // shows the host fetched it from the provider.
        assertThat(response.body())
                .contains("\"oauth_type\":\"oidc\"")
                .contains("\"oauth_title\":\"Corporate sign-in\"")
                .contains("\"oauth_auth_url\":\"" + base + "/authorize\"")
                .contains("\"oauth_client_id\":\"log-client\"");
    }

    @Test
    void theBaseUrlMustUseHttpsAndTheClientIdMustBeSet() {
        final ValidationResult result = new ValidationResult();
        // An http base URL and an empty client id; validate records its errors in the result
        // instead of throwing.
        OidcAuthServiceBackendConfig.builder()
                .baseUrl("http://idp.example.org")
                .callbackUrl("http://127.0.0.1:9000/authorization-code/callback")
                .clientId("")
                .clientSecret(host.getInstance(EncryptedValueService.class).encrypt("s3cret"))
                .tokenVerifierConnectTimeout(Duration.ofSeconds(5))
                .build()
                .validate(result);

        assertThat(result.getErrors()).containsOnlyKeys("base_url", "client_id");
    }
}
