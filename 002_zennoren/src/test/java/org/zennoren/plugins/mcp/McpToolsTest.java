/*
 * Starts a host whose only MCP tool is the illuminate content pack listing, backed by a bundle
 * service that fails the test on any call, and drives it over HTTP as a JSON-RPC client. The
 * @BeforeAll start and the @AfterAll close bracket both tests, which share the one host and its
 * MCP endpoint. Each test goes through rpc, which posts one request and parses the reply, then
 * checks either the listing or the tool's refusal inside the JSON result.
 */
package org.zennoren.plugins.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.illuminate.bundle.dao.BundleService;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.mcp.tools.illuminate.ListIlluminatePacksTool;

import java.lang.reflect.Proxy;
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

/**
 * An MCP tool called through the host's MCP server with its arguments. The tool is registered as
 * EnterpriseMcpModule registers it (that module waits for the security app's tools); with no licence
 * installed the tool refuses before it reads any bundle.
 */
class McpToolsTest {
    /**
     * JUnit fills this static directory before startHost runs, so it can be passed as the host's
     * data directory.
     */
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @BeforeAll
    static void startHost() {
        // Every method of this proxy throws an AssertionError naming the method, so any read of a
        // bundle by the tool ends the call instead of returning an empty result.
        final BundleService noBundles = (BundleService) Proxy.newProxyInstance(BundleService.class.getClassLoader(),
                new Class<?>[]{BundleService.class}, (proxy, method, args) -> {
                    throw new AssertionError("bundles read: " + method.getName());
                });
        // Port 0 is passed and callers reach the server only through getBaseUri, so the tests
        // never depend on a fixed port number.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new PluginModule() {
                    @Override
                    protected void configure() {
                        bind(BundleService.class).toInstance(noBundles);
                        // Registered under the tool's own NAME constant, which the listing test
                        // expects to read back as list_illuminate_content_packs.
                        addMcpTool(ListIlluminatePacksTool.NAME, ListIlluminatePacksTool.class);
                    }
                }));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * The envelope is built by concatenation: method goes between quotes unescaped, and params
     * must already be valid JSON object text, e.g. "{}". The Basic credentials are the admin user
     * with the root password set in startHost. HTTP 200 is required even when a tool refuses,
     * because a refusal comes back inside result, not as an HTTP status.
     */
    private static JsonNode rpc(String method, String params) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "mcp"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        return objectMapper.readTree(response.body());
    }

    @Test
    void theToolIsListedWithTheSchemaOfItsParameters() throws Exception {
        final JsonNode tools = rpc("tools/list", "{}").path("result").path("tools");

        // singleElement fails if any tool besides the one registered in startHost is listed.
        assertThat(tools).singleElement().satisfies(tool -> {
            assertThat(tool.path("name").asText()).isEqualTo("list_illuminate_content_packs");
            assertThat(tool.path("inputSchema").path("type").asText()).isEqualTo("object");
        });
    }

    @Test
    void withoutALicenceTheToolRefusesBeforeReadingAnyBundle() throws Exception {
        final JsonNode result = rpc("tools/call", "{\"name\":\"list_illuminate_content_packs\",\"arguments\":{\"only_active_bundles\":false}}").path("result");

        assertThat(result.path("isError").asBoolean()).isTrue();
        // A call that reached the bundle proxy could not end in this exact text, so passing also
        // shows that no bundle was read.
        assertThat(result.path("content").get(0).path("text").asText()).isEqualTo("Missing or invalid license");
    }
}
