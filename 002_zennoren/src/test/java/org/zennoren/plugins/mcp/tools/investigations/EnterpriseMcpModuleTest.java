/*
 * Starts one host with the licence module, the security, investigation, content, search, report
 * and file modules and the MCP module, then drives its MCP endpoint over JSON-RPC. One settings
 * map feeds both HostSettings and FeatureFlags, so the threat coverage flag the modules see
 * matches the host's settings. All tests share that host and whatever one of them stores: the
 * create-tool test adds an "Escalated" status that stays for the tests after it. inputSchema
 * builds on rpc by issuing a fresh tools/list each time, so a schema reflects the stored data at
 * the moment it is asked for.
 */
package org.zennoren.plugins.mcp.tools.investigations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.multibindings.MapBinder;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.enterprise.es7.EnterpriseES7Module;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.searchfilters.SearchFiltersModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.mcp.EnterpriseMcpModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.investigations.model.DBStatusService;
import org.zennoren.plugins.securityapp.investigations.model.Status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * EnterpriseMcpModule joined through the host as EnterprisePlugin creates it, beside the licence
 * module and the modules whose services its tools call, with threat coverage on (the threat coverage
 * tool needs its service, which SecurityAppModule binds only then, and that service reads the MITRE
 * names from the content bundles). The host's MCP server (/api/mcp) lists the 14 tools with the
 * schemas of their parameters; with no licence installed a called tool refuses before it reads anything.
 */
class EnterpriseMcpModuleTest {
    /**
     * Used as the search_version setting ("Elasticsearch:7.10.2"), as the version given to the
     * Elasticsearch 7 module and as the key of the histogram adapter binding, so all three uses
     * agree on 7.10.2.
     */
    private static final SearchVersion SEARCH_VERSION = SearchVersion.elasticsearch(7, 10, 2);

    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** The search server's technique counts, which an adapter module of the search server gives (none here for Elasticsearch 7). */
    private static class SupportModule extends PluginModule {
        @Override
        protected void configure() {
            // The bound adapter ignores its arguments and returns an empty map on every call, so
            // technique counts are always empty; keying it by SEARCH_VERSION lets a lookup by the
            // configured version find it.
            MapBinder.newMapBinder(binder(), SearchVersion.class, SecurityEventsTechniquesHistogramAdapter.class)
                    .addBinding(SEARCH_VERSION).toInstance((indices, streams, filter, parameters, subject) -> Map.of());
        }
    }

    @BeforeAll
    static void startHost() {
        // The same map goes to FeatureFlags.fromSettings and to HostSettings.of, so threat
        // coverage is on both for the feature-flagged modules and for the host.
        final Map<String, String> settings = Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "search_version", "Elasticsearch:7.10.2",
                SecurityAppModule.FEATURE_FLAG_THREAT_COVERAGE, "on");
        final FeatureFlags featureFlags = FeatureFlags.fromSettings(settings);
        host = new HostInjector(HostSettings.of(settings), List.of(
                new LicensePluginModule(),
                new SecurityAppModule(featureFlags),
                new InvestigationsModule(featureFlags),
                new IlluminateModule(),
                new SigmaModule(),
                new AssetModule(),
                new ReportModule(),
                new FilesModule(),
                new SearchFiltersModule(),
                new EnterpriseES7Module(SEARCH_VERSION),
                new SupportModule(),
                new EnterpriseMcpModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // host stays null if startHost throws before assigning it, e.g. in the HostInjector
        // constructor; the check keeps @AfterAll from adding a NullPointerException to that
        // failure.
        if (host != null) {
            host.close();
        }
    }

    /**
     * The same envelope as in the single-tool test, with id 1: method is inserted unescaped,
     * params must be JSON object text, and a non-200 reply fails the test even for a tool refusal,
     * which arrives inside result.
     */
    private static JsonNode rpc(String method, String params) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "mcp"))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":" + params + "}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        return objectMapper.readTree(response.body());
    }

    /**
     * Issues a new tools/list request on every call rather than caching one, which the status test
     * depends on to see a status saved after its first listing. Throws AssertionError when no
     * listed tool has the given name.
     */
    private static JsonNode inputSchema(String tool) throws Exception {
        for (JsonNode listed : rpc("tools/list", "{}").path("result").path("tools")) {
            if (listed.path("name").asText().equals(tool)) {
                return listed.path("inputSchema");
            }
        }
        throw new AssertionError("not listed: " + tool);
    }

    @Test
    void listsAllTools() throws Exception {
        final JsonNode tools = rpc("tools/list", "{}").path("result").path("tools");

        // containsExactlyInAnyOrder fails on a missing, extra or duplicated name, so adding or
        // removing a tool means updating these fourteen.
        assertThat(StreamSupport.stream(tools.spliterator(), false).map(tool -> tool.path("name").asText())).containsExactlyInAnyOrder(
                "list_assets", "describe_asset", "list_vulnerabilities",
                "list_investigations", "create_investigation", "update_investigation", "get_possible_investigation_values",
                "get_mitre_threat_coverage", "list_illuminate_content_packs",
                "list_new_security_events", "list_security_events_by_asset", "update_security_events",
                "describe_security_events", "describe_event_procedures");
    }

    @Test
    void theCreateToolOffersTheStoredStatusesAndPrioritiesReadAnewForEachListing() throws Exception {
        final JsonNode before = inputSchema("create_investigation").path("properties");
        // Priorities come out highest first, 4 down to 1, with the oneOf titles in the same order,
        // so index 0 is Critical. They and the Open status exist without any save here, so the
        // host supplies them when it starts.
        assertThat(before.path("priority").path("enum")).extracting(JsonNode::asInt).containsExactly(4, 3, 2, 1);
        assertThat(before.path("priority").path("oneOf").get(0).path("title").asText()).isEqualTo("Critical");
        assertThat(before.path("status").path("enum")).extracting(JsonNode::asText).doesNotContain("Escalated");

        // Saved through the host's own DBStatusService so the MCP module reads it; it is never
        // deleted, so it stays in the shared store for later tests.
        host.getInstance(DBStatusService.class).save(Status.builder().status("Escalated").build());

        final JsonNode status = inputSchema("create_investigation").path("properties").path("status");
        assertThat(status.path("enum")).extracting(JsonNode::asText).contains("Escalated", "Open");
        // x-choices pairs each status with a const value and an id; the saved status's choice must
        // carry a non-empty id.
        assertThat(status.path("x-choices")).filteredOn(choice -> choice.path("const").asText().equals("Escalated"))
                .singleElement().satisfies(choice -> assertThat(choice.path("id").asText()).isNotEmpty());
        // only the create and list parameters get choices
        assertThat(inputSchema("update_investigation").path("properties").path("status").has("enum")).isFalse();
    }

    @Test
    void theListToolReadsTheSortDirectionItDocumentsAndRefusesForTheMissingLicence() throws Exception {
        // The call gets as far as the licence check with sort_direction "desc", so the argument is
        // accepted rather than rejected while the call is read.
        final JsonNode result = rpc("tools/call", "{\"name\":\"list_investigations\",\"arguments\":{\"sort_direction\":\"desc\"}}").path("result");

        assertThat(result.path("content").get(0).path("text").asText()).isEqualTo("Missing or invalid license");
    }

    @Test
    void withoutALicenceTheThreatCoverageToolRefuses() throws Exception {
        final JsonNode result = rpc("tools/call", "{\"name\":\"get_mitre_threat_coverage\",\"arguments\":{}}").path("result");

        // isError marks the refusal as a tool error while the HTTP reply is still 200, as rpc
        // requires.
        assertThat(result.path("isError").asBoolean()).isTrue();
        assertThat(result.path("content").get(0).path("text").asText()).isEqualTo("Missing or invalid license");
    }
}
