/*
 * Starts one embedded host for the whole class with the license, report, files, search filter,
 * Sigma and both Illuminate modules plus asset cache bindings, and talks to it over HTTP as the
 * admin user. The data directory also holds a hub index that a ContentHubReplacement serves, and
 * its URL is handed to the host as illuminate_hub_base_uri, so the hub must exist before the host.
 * Bundle zips are built in memory from TOML text, uploaded as multipart forms and their packs
 * installed, then the simulator is polled until background installation finishes. Other tests
 * reach services straight from the injector: the bundle DAO, lookup tables and mappings, grants
 * and streams.
 */
package org.zennoren.plugins.illuminate;

import com.github.joschi.jadconfig.util.Duration;
import com.github.zafarkhaja.semver.Version;
import com.google.inject.Module;
import com.google.inject.name.Names;
import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.entities.source.EntitySource;
import org.graylog2.database.entities.source.EntitySourceService;
import org.graylog2.host.ContentHubReplacement;
import org.graylog2.host.HostInjector;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.zennoren.grn.GRNTypes;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.lookup.DBLookupEntityMappingService;
import org.zennoren.plugins.illuminate.lookup.LookupEntityMapping;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.zennoren.security.DBGrantService;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.searchfilters.SearchFiltersModule;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Illuminate modules installed as the program installs them, their jobs reached over HTTP: a
 * bundle made here is uploaded, listed and its pack installed; the hub resource reads the hub index
 * from the host's content hub replacement; the simulator runs a message through the
 * installed pack.
 */
class IlluminateModuleTest {
    /**
     * Static, so JUnit makes one temporary directory for all tests; it holds the host's data and
     * the hub files and is removed after the class.
     */
    @TempDir
    static Path dataDir;

    /**
     * Set once in startHost and closed in stopHost; every request URI and every getInstance call
     * goes through it.
     */
    private static HostInjector host;
    private static ContentHubReplacement hub;
    /**
     * Pinned to HTTP/1.1 so the client sends plain HTTP/1.1 requests instead of trying an HTTP/2
     * upgrade.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Manifest with a core pack and a windows pack rooted at windows_group. Tests derive variants
     * by text replacement of "6.1.0" and "is_core = true", so each must stay unique in it.
     */
    static final String BUNDLE_TOML = """
            spotlight_packs = []

            [bundle]
            id = "test-bundle"
            version = "6.1.0"
            title = "Test bundle"
            description = "Made by the test"

            [[packs]]
            id = "core"
            title = "Core"
            description = "The core pack"
            version = "1.0.0"
            is_core = true

            [[packs]]
            id = "windows"
            title = "Windows"
            description = "Windows event logs"
            version = "1.2.3"
            root_pipeline_group = "windows_group"
            pipeline_groups = ["windows_group"]
            """;

    /**
     * The rule sets vendor to windows whenever event_id is present; the upload test checks exactly
     * that field and the rule name in the simulation output.
     */
    static final String PROCESSING_TOML = """
            [[pipelines]]
            id = "windows_pipeline"
            title = "Windows pipeline"
            description = "Tags Windows events"
            source = 'pipeline "Windows pipeline" stage 0 match all rule "windows_rule"; end'

            [[rules]]
            id = "windows_rule"
            title = "windows_rule"
            description = "Tags Windows events"
            source = 'rule "windows_rule" when has_field("event_id") then set_field("vendor", "windows"); end'

            [[pipeline_groups]]
            id = "windows_group"
            title = "Windows"
            description = "Windows pipelines"
            pipelines = ["windows_pipeline"]
            """;

    /**
     * Two hub entries; the second, version 7.0.0 with type STANDARD_SECURITY, is the one whose
     * release notes come back refused below.
     */
    private static final String HUB_INDEX = """
            {"bundles": [
              {"type": "OPEN", "version": "6.2.0", "title": "Hub bundle", "published_date": "2026-01-05T10:00:00.000Z",
               "size_bytes": 2048, "checksum": "abc", "minimum_graylog_version": ["6.0.0"], "prerelease": false},
              {"type": "STANDARD_SECURITY", "version": "7.0.0", "title": "Licensed bundle", "published_date": "2026-01-06T10:00:00.000Z",
               "size_bytes": 4096, "checksum": "def", "minimum_graylog_version": ["6.0.0"], "prerelease": false}
            ]}
            """;

    @BeforeAll
    static void startHost() throws IOException {
        Files.createDirectories(dataDir.resolve("hub/index"));
        // The path hub/index/v3 must match the hub root plus the index path given to
        // ContentHubReplacement next.
        Files.writeString(dataDir.resolve("hub/index/v3"), HUB_INDEX);
        hub = new ContentHubReplacement(dataDir.resolve("hub"), "index/v3");
        // http_port 0 lets the host take a free port; request builds URIs from getBaseUri, which
        // reports where it listens.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "illuminate_hub_base_uri", hub.url())),
                List.<Module>of(new LicensePluginModule(), new ReportModule(), new FilesModule(), new SearchFiltersModule(),
                        new SigmaModule(), new IlluminateModule(), new IlluminateHubModule(),
                        // the asset cache settings that AssetConfiguration gives when the asset module is installed
                        binder -> {
                            // The names must match the @Named injection points that read these
                            // settings.
                            binder.bind(Duration.class).annotatedWith(Names.named("assets_cache_time")).toInstance(Duration.minutes(1));
                            binder.bind(Long.class).annotatedWith(Names.named("assets_max_cache_size")).toInstance(100L);
                        }));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // Null when the constructor in startHost threw, leaving nothing to close.
        if (host != null) {
            host.close();
        }
        hub.close();
    }

    /**
     * Builds a zip in memory with one entry per map key, in the map's iteration order, text
     * encoded as UTF-8; callers pass a LinkedHashMap so bundle.toml is written first. An empty map
     * gives an archive with no entries.
     */
    static byte[] zip(Map<String, String> entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, which is why toByteArray is
        // called only after this block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every request carries Basic credentials for the admin user, Base64-encoded as the scheme
        // requires, plus an X-Requested-By header.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).header("X-Requested-By", "test").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder request(String path) {
        // The path is appended with no separator, so the base URI must end in a slash and paths
        // given here start without one.
        return HttpRequest.newBuilder(URI.create(host.getBaseUri() + path));
    }

    private static HttpResponse<String> postJson(String path, String json) throws Exception {
        return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /**
     * Builds a multipart/form-data body by hand with one part named file and filename bundle.zip,
     * CRLF line ends and a closing boundary ending in two dashes; the boundary text must not occur
     * inside the zip bytes.
     */
    private static HttpResponse<String> upload(byte[] bundle) throws Exception {
        final String boundary = "illuminate-test-boundary";
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"bundle.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bundle);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(request("bundles/upload")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    @Test
    void uploadsListsAndInstallsABundleThenSimulatesItsPack() throws Exception {
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put("bundle.toml", BUNDLE_TOML);
        entries.put("processing-content.toml", PROCESSING_TOML);

        // Upload, listing and pack installation answer synchronously; only the simulation below
        // has to wait.
        final HttpResponse<String> uploaded = upload(zip(entries));
        assertThat(uploaded.statusCode()).as(uploaded.body()).isEqualTo(200);

        final HttpResponse<String> listed = send(request("bundles"));
        assertThat(listed.statusCode()).isEqualTo(200);
        assertThat(listed.body()).contains("\"version\":\"6.1.0\"");

        // Installs only the windows processing pack and no spotlight packs; the response names the
        // installed pack.
        final HttpResponse<String> installed = postJson("bundles/latest/enable_packs",
                "{\"entity\": {\"processingPackIds\": [\"windows\"], \"spotlightPackIds\": []}}");
        assertThat(installed.statusCode()).as(installed.body()).isEqualTo(200);
        assertThat(installed.body()).contains("\"windows\"");

        // the installer and the reload of the processing configuration run in the background
        HttpResponse<String> simulated;
        // Polls every 200 ms for up to 30 s until the output names windows_rule. The do-while
        // always sends at least one request, and past the deadline the assertions below report the
        // last response.
        final long deadline = System.currentTimeMillis() + 30_000;
        do {
            Thread.sleep(200);
            simulated = postJson("illuminate/simulate",
                    "{\"message\": {\"message\": \"logon\", \"source\": \"dc1\", \"event_id\": \"4624\"}}");
        } while (!simulated.body().contains("windows_rule") && System.currentTimeMillis() < deadline);
        assertThat(simulated.statusCode()).as(simulated.body()).isEqualTo(200);
        assertThat(simulated.body()).contains("\"vendor\":\"windows\"").contains("windows_rule");
    }

    @Test
    void hubListsTheBundlesOfTheHubIndex() throws Exception {
        final HttpResponse<String> response = send(request("hub/bundles"));

        assertThat(response.statusCode()).as(response.body()).isEqualTo(200);
        // total is 2 because both hub entries are counted, the licensed one included.
        assertThat(response.body()).contains("\"version\":\"6.2.0\"").contains("\"title\":\"Hub bundle\"").contains("\"total\":2");
    }

    @Test
    void aLicenceRefusalOfTheHubReachesTheClientAsPaymentRequired() throws Exception {
        // Release notes of 7.0.0, the hub entry typed STANDARD_SECURITY; the refusal arrives as
        // 402 with the server's message in the body.
        final HttpResponse<String> response = send(request("hub/bundles/7.0.0/release_notes"));

        assertThat(response.statusCode()).as(response.body()).isEqualTo(402);
        assertThat(response.body()).contains("version 7.0.0 needs a licence");
    }

    @Test
    void aBundleWithoutACorePackIsRefusedAndNotStored() throws Exception {
        final Map<String, String> entries = new LinkedHashMap<>();
        // Turns the core pack off and moves the version to 7.0.0, so the listing check can tell
        // whether this bundle was stored.
        entries.put("bundle.toml", BUNDLE_TOML.replace("6.1.0", "7.0.0").replace("is_core = true", "is_core = false"));
        entries.put("processing-content.toml", PROCESSING_TOML);

        final HttpResponse<String> uploaded = upload(zip(entries));

        assertThat(uploaded.statusCode()).isEqualTo(500);
        assertThat(send(request("bundles")).body()).doesNotContain("7.0.0");
    }

    @Test
    void sharesOnlyTheEntitiesThatIlluminateInstalled() throws Exception {
        // Two fresh ids; only the first gets an entity source record marking it as installed by
        // ILLUMINATE.
        final String installed = new ObjectId().toHexString();
        final String userMade = new ObjectId().toHexString();
        host.getInstance(EntitySourceService.class)
                .create(EntitySource.builder().entityId(installed).source("ILLUMINATE").entityType("stream").build());
        // The grantee is a user GRN given the view capability on the shared stream.
        final String bob = GRNTypes.USER.toGRN("bob").toString();
        final String shareRequest = "{\"selected_grantee_capabilities\": {\"" + bob + "\": \"view\"}}";

        final HttpResponse<String> shared = postJson("illuminate/entity_shares/stream/" + installed, shareRequest);
        final HttpResponse<String> refused = postJson("illuminate/entity_shares/stream/" + userMade, shareRequest);

        assertThat(shared.statusCode()).as(shared.body()).isEqualTo(204);
        // Exactly one grant for the grantee, targeting the installed stream, which also shows the
        // refused request stored none.
        assertThat(host.getInstance(DBGrantService.class).getForGrantee(GRNTypes.USER.toGRN("bob")))
                .extracting(grant -> grant.getString("target"))
                .containsExactly(GRNTypes.STREAM.toGRN(installed).toString());
        assertThat(refused.statusCode()).isEqualTo(404);
    }

    @Test
    void aBundleRecordGoesThroughEveryStepOfTheMongojackDao() {
        // Walks one record through save, enabling, pack marking, index update, reads, disabling
        // and deletion; the connection closes when the block ends.
        try (MongoConnection mongo = new MongoConnection(null)) {
            final BundleDao dao = new MongoBundleDao(mongo, host.getInstance(MongoJackObjectMapperProvider.class));
            final BundleRecord saved = dao.save(BundleRecord.builder().bundleId("dao-bundle").title("DAO bundle")
                    .description("Stored by the DAO").version("8.0.0").fileId(new ObjectId().toHexString()).enabled(false)
                    .packs(Stream.of("core", "windows").map(id -> ProcessingPackRecord.builder().packId(id).title(id)
                            .description(id).isCore(id.equals("core")).enabled(false).requiredStreams(Set.of()).build()).toList())
                    .build());

            dao.enableBundle("8.0.0");
            // Of the packs core and windows, only windows is marked enabled; the second set is
            // empty.
            dao.markPacksAsEnabled("8.0.0", Set.of("windows"), Set.of());
            dao.markIndexUpdateAsExecuted("8.0.0", "index-update");
            assertThat(dao.hasActiveBundle()).isTrue();
            assertThat(dao.countBundlesByVersion("8.0.0")).isOne();
            assertThat(dao.readAllVersions()).containsExactly(Version.of(8, 0, 0));
            assertThat(dao.readOne("dao-bundle")).isPresent();
            final BundleRecord active = dao.getActiveBundle().orElseThrow();
            assertThat(active.packs()).filteredOn(ProcessingPackRecord::enabled).extracting(ProcessingPackRecord::packId)
                    .containsExactly("windows");
            assertThat(active.executedIndexUpdates()).containsExactly("index-update");

            // Disabling also clears every pack's enabled flag, as the readOneByVersion check
            // shows.
            dao.disableActiveBundle();
            assertThat(dao.hasActiveBundle()).isFalse();
            assertThat(dao.readOneByVersion("8.0.0").orElseThrow().packs()).noneMatch(ProcessingPackRecord::enabled);
            // delete returns the number of removed records, here one.
            assertThat(dao.delete(saved.id())).isOne();
            assertThat(dao.countTotalBundles()).isZero();
            assertThat(dao.readAll()).isEmpty();
        }
    }

    @Test
    void remappingDeletesTheSavedTableAndMappingOfATableNoLongerInTheBundle() throws Exception {
        final DBLookupTableService tables = host.getInstance(DBLookupTableService.class);
        final DBLookupEntityMappingService mappings = host.getInstance(DBLookupEntityMappingService.class);
        // A stored table plus a mapping from Illuminate id old_table to it; the bundle built below
        // has no lookup tables, so old_table is no longer in it.
        final String savedTableId = tables.save(LookupTableDto.builder().title("Old table").name("old-table")
                .cacheId(new ObjectId().toHexString()).dataAdapterId(new ObjectId().toHexString()).build()).id();
        mappings.insertMappings(List.of(LookupEntityMapping.builder().lookupTableIlluminateId("old_table")
                .lookupTableObjectId(savedTableId).cacheObjectId(new ObjectId().toHexString())
                .dataAdapterId("old_adapter").dataAdapterObjectId(new ObjectId().toHexString()).build()));
        final Map<String, String> entries = new LinkedHashMap<>();
        entries.put("bundle.toml", BUNDLE_TOML);
        entries.put("processing-content.toml", PROCESSING_TOML);
        final BundleContent content = host.getInstance(ProductionBundleContentFactory.class).create(zip(entries));

        // Remapping for both packs removes the mapping and the saved table it pointed to.
        host.getInstance(LookupEntityService.class).remapLookupEntities(content, Set.of("core", "windows"));

        assertThat(mappings.getByIlluminateLUTId("old_table")).isEmpty();
        assertThat(tables.get(savedTableId)).isEmpty();
    }

    @Test
    void remappingFailsWhenAUserTableHoldsTheNameOfABundleTable() throws Exception {
        // A user table named hosts, the same name the bundle's table uses below.
        host.getInstance(DBLookupTableService.class).save(LookupTableDto.builder().title("User hosts").name("hosts")
                .cacheId(new ObjectId().toHexString()).dataAdapterId(new ObjectId().toHexString()).build());
        final Map<String, String> entries = new LinkedHashMap<>();
        // Appended after the last [[packs]] header, so by TOML rules this key belongs to the
        // windows pack, the pack the remap below asks for.
        entries.put("bundle.toml", BUNDLE_TOML + "lookup_tables = [\"hosts_table\"]\n");
        entries.put("processing-content.toml", PROCESSING_TOML + """
                [[lookup_tables]]
                id = "hosts_table"
                title = "Hosts"
                name = "hosts"
                cache_id = "hosts_cache"
                data_adapter_id = "hosts_adapter"

                [[lookup_caches]]
                id = "hosts_cache"
                title = "Hosts cache"
                name = "hosts-cache"

                [[lookup_data_adapters]]
                id = "hosts_adapter"
                title = "Hosts adapter"
                name = "hosts-adapter"
                """);
        final BundleContent content = host.getInstance(ProductionBundleContentFactory.class).create(zip(entries));

        // The name clash makes the remap throw, and the message names the table.
        assertThatThrownBy(() -> host.getInstance(LookupEntityService.class).remapLookupEntities(content, Set.of("windows")))
                .isInstanceOf(BundleInstallationException.class).hasMessageContaining("lookup table 'hosts'");
    }

    @Test
    void streamCategoriesChangeOnlyOnExistingStreamsThatUsersMayEdit() throws Exception {
        final StreamService streams = host.getInstance(StreamService.class);
        // save returns the new stream's id, used in the request path.
        final String userStream = streams.save(StreamImpl.builder().title("Firewall").build());
        final String defaultStream = streams.save(StreamImpl.builder().title("Default Stream").isDefault(true).build());

        final HttpResponse<String> updated = send(request("stream_categories/" + userStream)
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("[\"network\", \"perimeter\"]")));
        final HttpResponse<String> refused = send(request("stream_categories/" + defaultStream)
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("[\"system\"]")));
        final HttpResponse<String> missing = send(request("stream_categories/" + new ObjectId().toHexString())
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("[]")));

        assertThat(updated.statusCode()).as(updated.body()).isEqualTo(200);
        // The default stream is refused with 400 and an unknown id gives 404.
        assertThat(refused.statusCode()).isEqualTo(400);
        assertThat(missing.statusCode()).isEqualTo(404);
        final HttpResponse<String> categories = send(request("stream_categories"));
        // The listing holds the two new categories and not system, so the refused update stored
        // nothing.
        assertThat(categories.body()).contains("\"network\"", "\"perimeter\"").doesNotContain("system");
    }
}
