/*
 * One host for the whole class holds the licence, data lake and security app modules, with MITRE
 * status supplied by an inline stub. The send helper issues authenticated JSON requests to it. The
 * backend test posts a file-system backend and reads the list back. It then takes the current
 * config JSON, swaps in the new id as active_backend and PUTs it back. The upgrade test uses a
 * Mongo connection of its own. It seeds a Data Warehouse catalog and runs two migrations one after
 * the other, then reads the moved result both from the raw collection and through the retrieval
 * service.
 */
package org.zennoren.plugins.datalake;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Module;
import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.Configuration;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.MongoConnection;
import org.graylog2.datatiering.DataTieringChecker;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.storage.SearchVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.datalake.migration.V20250821150000_MoveDataLakeRetrievalResult;
import org.zennoren.plugins.datalake.migration.V20250905110000_RenameDataWarehouseMongoCollections;
import org.zennoren.plugins.datatiering.EnterpriseModuleDataTiering;
import org.zennoren.plugins.enterprise.os2.EnterpriseOS2Module;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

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

/**
 * The Data Lake module as the program installs it (enabled, internal Data Lake, both search flags):
 * its backends and configuration are managed over HTTP, and a file-system backend becomes the
 * active one; its jobs are listed, and their retrieval into investigations needs a licence. On an
 * upgrade its migrations carry the retrieval history of a catalog still under its Data Warehouse
 * name into the retrieval results.
 */
class DataLakeModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // The same FeatureFlags instance, with both data lake search flags on, goes to every
        // module that takes one, so they all see the same switches.
        final FeatureFlags featureFlags = new FeatureFlags(Set.of(DataLakeModule.ICEBERG_DATA_LAKE_SEARCH,
                DataLakeModule.EXTERNAL_DATA_LAKE_SEARCH));
        // The one Configuration over the temporary data directory is passed to the data lake,
        // archive and data tiering modules alike.
        final Configuration configuration = new Configuration(false, dataDir);
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.<Module>of(new LicensePluginModule(), new DataLakeModule(configuration, featureFlags, true, true),
                        // DataLakeResource adds retrieved messages to investigations: the security app modules as
                        // EnterprisePlugin joins them, with the adapters of the default search server (OpenSearch 2,
                        // whose snapshots need data tiering and archives) and no MITRE names (they come from the
                        // content bundles with threat coverage on)
                        new SecurityAppModule(featureFlags), new InvestigationsModule(featureFlags), new AssetModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), configuration),
                        new EnterpriseModuleDataTiering(new DataTieringChecker(featureFlags, configuration)),
                        new EnterpriseOS2Module(SearchVersion.opensearch(2, 0, 0)),
                        binder -> binder.bind(MitreStatusService.class).toInstance(new MitreStatusService() {
                            @Override
                            public MitreNode status() {
                                return null;
                            }

                            @Override
                            public String lookupNameForId(String id) {
                                return id;
                            }

                            @Override
                            public boolean requiredLookupTablesPresent() {
                                return false;
                            }
                        })));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Every request carries admin basic auth, a JSON Content-Type and an X-Requested-By header. A
     * null body sends no body, which the GET calls use. Taking the host as a parameter lets any
     * caller that passes a host use the same helper.
     */
    static HttpResponse<String> send(HostInjector host, String method, String path, String body) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .header("X-Requested-By", "test")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void fileSystemBackendIsCreatedAndActivatedOverHttp() throws Exception {
        // The output directory is created first, and its path goes into the backend settings as
        // output_path.
        final String lakeDir = java.nio.file.Files.createDirectories(dataDir.resolve("lake")).toString();
        final HttpResponse<String> created = send(host, "POST", "data_lake/backends", """
                {"title": "Local", "description": "", "settings": {"type": "fs-1", "output_path": "%s"}}
                """.formatted(lakeDir));
        assertThat(created.statusCode()).as(created.body()).isEqualTo(200);
        // The regex replaces the whole body with the 24 hex digits that follow "id":. For example,
        // {"id":"<24 hex>","title":"Local"} becomes just those digits. If nothing matches, the
        // body is returned unchanged.
        final String backendId = created.body().replaceAll(".*\"id\":\"([0-9a-f]{24})\".*", "$1");

        final HttpResponse<String> backends = send(host, "GET", "data_lake/backends", null);
        assertThat(backends.statusCode()).isEqualTo(200);
        assertThat(backends.body()).contains("\"title\":\"Local\"", lakeDir);

        final HttpResponse<String> config = send(host, "GET", "data_lake/config", null);
        assertThat(config.statusCode()).as(config.body()).isEqualTo(200);
        // Only the active_backend value, whether null or a string, is replaced. Every other config
        // field is sent back exactly as the server gave it, so the PUT changes nothing else.
        final String activated = config.body().replaceFirst("\"active_backend\":(null|\"[^\"]*\")", "\"active_backend\":\"" + backendId + "\"");
        final HttpResponse<String> updated = send(host, "PUT", "data_lake/config", activated);
        assertThat(updated.statusCode()).as(updated.body()).isEqualTo(200);
        assertThat(send(host, "GET", "data_lake/config", null).body()).contains("\"active_backend\":\"" + backendId + "\"");

        // The lakes info must list the internal data lake under the name __internal_data_lake__.
        assertThat(send(host, "GET", "data_lakes/info", null).body()).contains("__internal_data_lake__");
    }

    @Test
    void dataLakeJobsAreListedAndAddingRetrievedMessagesToAnInvestigationNeedsALicence() throws Exception {
        // The progress listing must answer 200 and carry the in_progress and progress fields,
        // whatever jobs it holds.
        final HttpResponse<String> progress = send(host, "GET", "data_lake/jobs/progress", null);
        assertThat(progress.statusCode()).as(progress.body()).isEqualTo(200);
        // the automatic optimize job, scheduled by the runtime service in the background, may be listed already
        assertThat(progress.body()).contains("\"in_progress\":", "\"progress\":[");

        // No Enterprise licence is installed, so the request is refused with 402 and the licence
        // message.
        final HttpResponse<String> added = send(host, "POST", "data_lake/investigations/add_data_lake_messages",
                "{\"investigation_ids\": [\"000000000000000000000001\"]}");
        assertThat(added.statusCode()).as(added.body()).isEqualTo(402);
        assertThat(added.body()).contains("A valid Enterprise license was not found.");
    }

    @Test
    void retrievalHistoryOfTheDataWarehouseCatalogIsMovedOnUpgrade() {
        // an install of its own, whose collections still carry the Data Warehouse names
        try (MongoConnection mongo = new MongoConnection(null)) {
            final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
            // This ClusterConfigService is built over the separate connection with the host's
            // ObjectMapper, so the migrations work on this install rather than on the host's
            // database.
            final ClusterConfigService configService = new ClusterConfigService(mongo, objectMapper);
            final ObjectId resultId = new ObjectId();
            // The seed is one catalog document for stream 000000000000000000000002, whose
            // restore_history holds a single entry with id resultId and restored_documents 5.
            mongo.getMongoDatabase().getCollection("data_warehouse_catalog").insertOne(new Document("stream_id", "000000000000000000000002")
                    .append("restore_history", List.of(new Document("_id", resultId).append("restored_documents", 5))));

            // The two migrations run in the order of their version prefixes: first the retrieval
            // results are moved, then the collections are renamed.
            new V20250821150000_MoveDataLakeRetrievalResult(configService, mongo, new MongoJackObjectMapperProvider(objectMapper), objectMapper).upgrade();
            new V20250905110000_RenameDataWarehouseMongoCollections(configService, mongo).upgrade();

            final Document moved = mongo.getMongoDatabase().getCollection("data_lake_retrieval_results").find(Filters.eq("_id", resultId)).first();
            assertThat(moved).isNotNull();
            // The moved entry keeps its id, gains type ICEBERG and the stream id of its catalog
            // document, and carries restored_documents 5 over as retrieved_documents 5.
            assertThat(moved).containsEntry("type", "ICEBERG").containsEntry("stream_id", "000000000000000000000002")
                    .containsEntry("retrieved_documents", 5);
            // After the rename the catalog is found under data_lake_catalog, and it no longer
            // holds restore_history.
            assertThat(mongo.getMongoDatabase().getCollection("data_lake_catalog").find().first()).doesNotContainKey("restore_history");
            // The service built over the same connection finds the result by the hex string of its
            // id and reads back 5 retrieved documents.
            assertThat(new DataLakeRetrievalResultServiceImpl(new MongoCollections(objectMapper, mongo)).getRetrievalResult(resultId.toHexString()))
                    .hasValueSatisfying(result -> assertThat(result.retrievedDocuments()).isEqualTo(5));
        }
    }
}
