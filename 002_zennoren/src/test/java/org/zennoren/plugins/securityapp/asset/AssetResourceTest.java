/*
 * Starts one host for the whole class with the same modules and settings as AssetModuleTest,
 * reusing its SecurityAppSupportModule, and checks the asset REST resources and services it
 * serves. Without a licence the HTTP asset endpoints answer 402, so the other checks call
 * AssetService, CategoryResource and AssetEventDefinitionHandler from the injector and read the
 * results back through the DB services or the raw MongoDB collection. All tests share the one
 * host, so each uses its own asset names; the vulnerability factor test only computes on built
 * DTOs.
 */
package org.zennoren.plugins.securityapp.asset;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.ws.rs.BadRequestException;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.asset.history.HistorySource;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.Category;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBCategoryService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventDefinitionHandler;
import org.zennoren.plugins.securityapp.asset.rest.CategoryResource;
import org.zennoren.plugins.securityapp.asset.vulnerability.VulnerabilityFactorCalculator;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Severity;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The asset REST resources and services served by the host, through AssetModule as EnterprisePlugin
 * joins it, beside the licence and investigations modules and what AssetModuleTest gives them.
 */
class AssetResourceTest {
    /**
     * One temporary data directory for the whole class, handed to the host in startHost.
     */
    @TempDir
    static Path dataDir;

    /**
     * Started once in startHost, so assets and categories stored by one test remain for the
     * others.
     */
    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // The same settings as AssetModuleTest's host, so the same modules can be built.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                // settings that SecurityAppModule's configuration beans give in the program
                "security_app_investigations_metrics_datastream_name", "investigation-metrics",
                "security_app_events_metrics_datastream_name", "event-metrics",
                "security_event_max_asset_event_results", "500",
                "threat_campaign_enable_campaign_amplification", "true",
                "threat_campaign_max_associated_events", "100",
                "threat_campaign_update_batch_size", "1000")),
                List.of(new LicensePluginModule(), new AssetModuleTest.SecurityAppSupportModule(),
                        new InvestigationsModule(new FeatureFlags(Set.of())), new AssetModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds Basic credentials pairing admin with the host's root_password to every request.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A machine asset carrying only a name and one IP address, left unsaved.
     */
    private static AssetDto machine(String name, String ip) {
        return AssetDto.builder()
                .name(name)
                .details(MachineAsset.Details.builder().ipAddresses(List.of(ip)).build())
                .build();
    }

    @Test
    void withoutASecurityLicenceCreatingAndListingAssetsIsRefused() throws Exception {
        // Client-side JSON naming a machine asset by its details type.
        final HttpResponse<String> created = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "assets"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"web-01\",\"details\":{\"type\":\"machine\",\"ip_addresses\":[\"10.0.0.1\"]}}")));
        final HttpResponse<String> listed = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "assets")));

        assertThat(created.statusCode()).isEqualTo(402);
        assertThat(created.body()).contains("A valid Security license was not found.");
        assertThat(listed.statusCode()).isEqualTo(402);
        // The refused POST stored nothing.
        assertThat(host.getInstance(DBAssetService.class).getWithName("web-01")).isEmpty();
    }

    @Test
    void aMachineAssetIsStoredWithItsDetailsTypeAndNewCategoriesAreRegistered() throws Exception {
        final AssetService assetService = host.getInstance(AssetService.class);
        // Read with the host's ObjectMapper, so the JSON field names and the details type are
        // resolved as the REST layer would; the name is padded with spaces.
        final AssetDto request = host.getInstance(ObjectMapper.class).readValue(
                "{\"name\":\" db-01 \",\"category\":[\"databases\"],\"details\":{\"type\":\"machine\",\"hostnames\":[\"db-01.example.org\"]}}",
                AssetDto.class);

        final AssetDto saved = assetService.createAsset(request, HistorySource.MANUAL);

        assertThat(saved.id()).isNotNull();
        // The stored details equal a MachineAsset.Details holding only the hostname, so the type
        // field picked the machine details.
        assertThat(host.getInstance(DBAssetService.class).get(saved.id()).orElseThrow().details())
                .isEqualTo(MachineAsset.Details.builder().hostnames(List.of("db-01.example.org")).build());
        // Saving an asset registers a category it names that did not exist before.
        assertThat(host.getInstance(DBCategoryService.class).getByValue("databases")).isPresent();
    }

    @Test
    void aMachineAssetNeedsAValidAddressAndAUserAssetAUsername() {
        final AssetService assetService = host.getInstance(AssetService.class);

        // 300 lies outside 0 to 255, so the address is rejected.
        assertThatThrownBy(() -> assetService.createAsset(machine("bad-ip", "10.0.0.300"), HistorySource.MANUAL))
                .isInstanceOf(BadRequestException.class)
                .hasMessageContaining("'10.0.0.300' is not a valid IP address");
        // A user asset with an email address but no username is refused.
        assertThatThrownBy(() -> assetService.createAsset(AssetDto.builder().name("nobody")
                        .details(UserAsset.Details.builder().emailAddresses(List.of("nobody@example.org")).build()).build(),
                HistorySource.MANUAL))
                .isInstanceOf(BadRequestException.class)
                .hasMessageContaining("User Asset must have at least one username");
        assertThat(host.getInstance(DBAssetService.class).getWithName("bad-ip")).isEmpty();
    }

    @Test
    void theDefaultPrioritiesAreCreatedAtStartAndAnAssetMayOnlyTakeOneOfThem() {
        final AssetService assetService = host.getInstance(AssetService.class);

        // Priority 4 with the text Critical exists without any test creating it, so the defaults
        // are stored when the host starts.
        assertThat(host.getInstance(DBPriorityService.class).getByValue(4).orElseThrow().text()).isEqualTo("Critical");
        // 9 is not one of the stored priorities and is refused, while 2 is accepted below.
        assertThatThrownBy(() -> assetService.createAsset(machine("prio-9", "10.0.0.9").toBuilder().priority(9).build(), HistorySource.MANUAL))
                .isInstanceOf(BadRequestException.class)
                .hasMessageContaining("Invalid value for field: priority");
        assertThat(assetService.createAsset(machine("prio-2", "10.0.0.2").toBuilder().priority(2).build(), HistorySource.MANUAL).priority())
                .isEqualTo(2);
    }

    @Test
    void renamingACategoryRenamesItOnEveryAssetThatCarriesIt() {
        final AssetService assetService = host.getInstance(AssetService.class);
        final AssetDto asset = assetService.createAsset(machine("mail-01", "10.0.0.7").toBuilder()
                .category(new java.util.ArrayList<>(List.of("mail", "dmz"))).build(), HistorySource.MANUAL);
        final Category mail = host.getInstance(DBCategoryService.class).getByValue("mail").orElseThrow();

        // Called on the injected resource directly, without an HTTP request.
        host.getInstance(CategoryResource.class).update(mail.id(), "messaging");

        // The category is renamed on the asset, and the old value no longer exists as a category.
        assertThat(host.getInstance(DBAssetService.class).get(asset.id()).orElseThrow().category())
                .containsExactlyInAnyOrder("dmz", "messaging");
        assertThat(host.getInstance(DBCategoryService.class).getByValue("mail")).isEmpty();
    }

    @Test
    void assetEventDefinitionsFollowWhenPrioritiesAreAddedAndRemoved() {
        // Writes a bare event definition straight into the collection, bypassing the event
        // definition services.
        final var definitions = host.getInstance(MongoConnection.class).getMongoDatabase().getCollection(DBEventDefinitionService.COLLECTION_NAME);
        definitions.insertOne(new Document("title", "Risky assets")
                .append("config", new Document("type", "asset-v1")
                        .append("subtype_config", new Document("type", "risk_score_threshold").append("priorities", List.of(1, 3)))));
        final AssetEventDefinitionHandler handler = host.getInstance(AssetEventDefinitionHandler.class);

        // Worked case: priorities [1, 3] become [2, 4] after the increment, and removing 4 leaves
        // [2].
        handler.incrementAllPriorities();
        handler.removePriority(4);

        final Document stored = definitions.find(new Document("title", "Risky assets")).first();
        assertThat(stored.get("config", Document.class).get("subtype_config", Document.class).getList("priorities", Integer.class))
                .containsExactly(2);
    }

    @Test
    void theMostSevereVulnerabilitySetsTheVulnerabilityFactor() {
        // Three findings: LOW, HIGH and one with no severity.
        final AssetVulnerabilities scan = AssetVulnerabilities.builder()
                .scannerId("scanner-1")
                .scannerType("nessus")
                .hostname("web-01")
                .vulnerabilities(List.of(
                        Vulnerability.builder().vulnerabilityId("v1").severity(Severity.LOW).build(),
                        Vulnerability.builder().vulnerabilityId("v2").severity(Severity.HIGH).build(),
                        Vulnerability.builder().vulnerabilityId("v3").build()))
                .build();

        // 1.5 comes from the HIGH finding, the most severe of the three.
        assertThat(VulnerabilityFactorCalculator.calculateForAsset(machine("web-01", "10.0.0.1").toBuilder().vulnerabilities(List.of(scan)).build()))
                .isEqualTo(1.5D);
        // With no scans the factor is the builder's default.
        assertThat(VulnerabilityFactorCalculator.calculateForAsset(machine("web-02", "10.0.0.2")))
                .isEqualTo(AssetDto.Builder.DEFAULT_VULNERABILITY_FACTOR);
    }
}
