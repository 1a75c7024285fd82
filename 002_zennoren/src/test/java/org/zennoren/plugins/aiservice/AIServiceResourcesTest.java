/*
 * Starts a host with the licence and AI service modules, pointed at a local AI proxy that records
 * every request it receives. The AI endpoints are then called with basic auth, and each test
 * checks that a refused request never reached the proxy. Host and proxy are created once for the
 * whole class, so the test that changes the cluster-wide AI setting restores it in finally.
 */
package org.zennoren.plugins.aiservice;

import org.graylog2.host.AIProxyReplacement;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIClusterConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The AI resources, served by the host with the AI service module joined as the program does, the AI proxy on 127.0.0.1. */
class AIServiceResourcesTest {
    @TempDir
    static Path dataDir;

    private static AIProxyReplacement aiProxy;
    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() throws Exception {
        // Created first because the host settings need its URL.
        aiProxy = new AIProxyReplacement(10, "1.0");
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "security_app_ai_proxy_url", aiProxy.url())),
                List.of(new LicensePluginModule(), new AIServiceModule()));
        // Started once before any test, so the resources answer at getBaseUri.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // The host is closed before the proxy it calls.
        host.close();
        aiProxy.close();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // Logs in as admin with the root_password the host was given.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path)).header("Authorization", "Basic " + auth).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void quotaIsRefusedWithoutALicenceAndTheProxyIsNotCalled() throws Exception {
        final HttpResponse<String> response = get("ai/quota");

        // With no licence installed, the resource answers 402 Payment Required.
        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("License needed.");
        // received lists the requests the proxy saw; none may target /quota, so the licence check
        // has to run before any proxy call.
        assertThat(aiProxy.received()).noneMatch(r -> r.path().equals("/quota"));
    }

    @Test
    void acceptanceAnswersConflictWhenAIIsSwitchedOffSiteWide() throws Exception {
        final ClusterConfigService clusterConfig = host.getInstance(ClusterConfigService.class);
        // Switches AI off in the cluster config that every request to the shared host reads.
        clusterConfig.write(new AIClusterConfig(false));
        try {
            final HttpResponse<String> response = get("ai/terms/acceptance");

            // 409 Conflict, with the reason as the plain body.
            assertThat(response.statusCode()).isEqualTo(409);
            assertThat(response.body()).isEqualTo("AI Functionality is disabled site-wide");
            assertThat(aiProxy.received()).noneMatch(r -> r.path().equals("/terms"));
        } finally {
            // Restores the enabled setting even when an assertion fails, since both tests share
            // the host.
            clusterConfig.write(new AIClusterConfig(true));
        }
    }
}
