/*
 * Starts a licence and Data Lake host once for all tests. Over REST it creates a local file-system
 * backend, makes it active and enables one stream. It then writes three messages to the stream's
 * table directly and registers a catalog entry for them. The preview tests post to the query
 * endpoint and check which messages come back for a given time range and filters. Two further
 * tests call code directly. One checks that deleting a retrieval requires permission on the
 * retrieval's own stream. The other checks that a search through the search executor fails with a
 * licence error.
 */
package org.zennoren.plugins.datalake.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.bson.types.ObjectId;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.indexer.IndexDocument;
import org.zennoren.plugins.datalake.DataLakeCatalogService;
import org.zennoren.plugins.datalake.DataLakeModule;
import org.zennoren.plugins.datalake.DataLakeRetrievalResult;
import org.zennoren.plugins.datalake.DataLakeRetrievalResultService;
import org.zennoren.plugins.datalake.DataLakeRuntimeService;
import org.zennoren.plugins.datalake.DataLakeService;
import org.zennoren.plugins.datalake.CatalogEntry;
import org.zennoren.plugins.datalake.DataLakeStorageType;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datalake.iceberg.IcebergWriter;
import org.zennoren.plugins.datalake.output.DataLakeJournalRecordV2;
import org.zennoren.plugins.license.LicensePluginModule;

import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.datalake.iceberg.search.IcebergBackendQuery;
import org.zennoren.plugins.datalake.iceberg.search.IcebergRowsList;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.QueryResult;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchJob;
import org.zennoren.plugins.views.search.engine.SearchExecutor;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.rest.ExecutionState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The Data Lake preview as the host serves it: messages written into a stream's table on the
 * local file-system backend are read back over HTTP, limited to the time range and filters.
 */
class DataLakeQueryResourceTest {
    /**
     * All message times and query ranges are set relative to this instant.
     */
    private static final Instant NOON = Instant.parse("2026-01-01T12:00:00Z");
    /**
     * A fresh random id on each run, so the stream starts with no data.
     */
    private static final String STREAM_ID = new ObjectId().toHexString();

    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Every request goes over HTTP/1.1.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHostWithActiveFileSystemBackend() throws Exception {
        // The Data Lake module is built with the `ICEBERG_DATA_LAKE_SEARCH` feature flag on.
        // `http_port` is "0".
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new DataLakeModule(new Configuration(false, dataDir),
                        new FeatureFlags(Set.of(DataLakeModule.ICEBERG_DATA_LAKE_SEARCH)), true, true)));
        host.start();

        final String lakeDir = Files.createDirectories(dataDir.resolve("lake")).toString();
        // Creates a backend of type "fs-1" whose data goes to the "lake" directory under the temp
        // dir.
        final HttpResponse<String> backend = send("POST", "data_lake/backends",
                "{\"title\": \"Local\", \"settings\": {\"type\": \"fs-1\", \"output_path\": \"" + lakeDir + "\"}}");
        // Takes the 24-digit hex id out of the JSON response. If the pattern does not match,
        // `replaceAll` returns the whole body unchanged.
        final String backendId = backend.body().replaceAll(".*\"id\":\"([0-9a-f]{24})\".*", "$1");
        final String config = send("GET", "data_lake/config", null).body();
        // Swaps in the new backend id, whether `active_backend` was null or held a string, and
        // keeps every other field of the config as it was.
        send("PUT", "data_lake/config", config.replaceFirst("\"active_backend\":(null|\"[^\"]*\")", "\"active_backend\":\"" + backendId + "\""));
        // Enables archiving for the test stream, allowing every stream.
        host.getInstance(DataLakeConfigurationService.class).enable(streamId -> true, new DataLakeConfigEnableRequest(Set.of(STREAM_ID), true));

        final DataLakeRuntimeService runtime = host.getInstance(DataLakeRuntimeService.class);
        // Waits up to 100 × 100 ms = 10 s for the active catalog to appear. If it never does,
        // `orElseThrow` below fails the setup.
        for (int i = 0; i < 100 && runtime.activeCatalog().isEmpty(); i++) {
            Thread.sleep(100);
        }
        final IcebergCatalog catalog = runtime.activeCatalog().orElseThrow();
        final IcebergWriter writer = new IcebergWriter(catalog, host.getInstance(IcebergTableProvider.class), new ObjectMapper(), 1024 * 1024);
        // m1 is at 12:00 and m2 at 12:01, both inside the 11:00–13:00 preview range. m3 is at
        // 14:00, outside it.
        writer.write(message("m1", NOON, "web-01"));
        writer.write(message("m2", NOON.plusSeconds(60), "db-01"));
        writer.write(message("m3", NOON.plusSeconds(7200), "web-01"));
        // Flushes the writes before the catalog entry below is saved.
        writer.flush();
        final String configId = host.getInstance(DataLakeConfigurationService.class).getByStreamId(STREAM_ID).orElseThrow().id();
        // Registers the stream's table by hand, with count 3 and the span from NOON to NOON plus
        // two hours.
        host.getInstance(DataLakeCatalogService.class).save(List.of(new CatalogEntry(null, configId, backendId, STREAM_ID,
                IcebergCatalog.streamsTableIdentifier(STREAM_ID), 3L, NOON, NOON.plusSeconds(7200), true)));
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static DataLakeJournalRecordV2 message(String id, Instant timestamp, String source) {
        return new DataLakeJournalRecordV2(STREAM_ID, id, timestamp, false, new IndexDocument(Map.of(
                "_id", id, "source", source, "message", "hello " + id, "streams", List.of(STREAM_ID))));
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        // Basic authentication as admin, with the root password set in
        // `startHostWithActiveFileSystemBackend`.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Inserts `filters` into the JSON array as raw text. An empty string gives an empty filter
     * list.
     */
    private static String previewRequest(String streamId, String filters) {
        return """
                {"stream_id": "%s", "limit": 10, "fields": ["message", "source"],
                 "timerange": {"type": "absolute", "from": "2026-01-01T11:00:00.000Z", "to": "2026-01-01T13:00:00.000Z"},
                 "field_filters": [%s]}
                """.formatted(streamId, filters);
    }

    @Test
    void previewReadsTheStreamsRowsInTheTimeRangeThatMatchTheFilters() throws Exception {
        final HttpResponse<String> all = send("POST", "data_lake/query/preview", previewRequest(STREAM_ID, ""));
        assertThat(all.statusCode()).as(all.body()).isEqualTo(200);
        // With no filter, both in-range messages come back and m3 does not.
        assertThat(all.body()).contains("\"status\":\"DONE\"", "hello m1", "hello m2").doesNotContain("hello m3");

        // The filter keeps source "web-01". m2 is from "db-01" and m3 is out of range, so only m1
        // is left.
        final HttpResponse<String> web = send("POST", "data_lake/query/preview",
                previewRequest(STREAM_ID, "{\"field_name\": \"source\", \"value\": \"web-01\"}"));
        assertThat(web.statusCode()).as(web.body()).isEqualTo(200);
        assertThat(web.body()).contains("hello m1").doesNotContain("hello m2", "hello m3");
    }

    @Test
    void previewOfAStreamWithoutDataLakeDataEndsInAnError() throws Exception {
        final String otherStream = new ObjectId().toHexString();
        // A stream that has no catalog entry.
        final HttpResponse<String> response = send("POST", "data_lake/query/preview", previewRequest(otherStream, ""));
        // The failure arrives in the body, with status ERROR and an empty message list, while the
        // HTTP status stays 200.
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"status\":\"ERROR\"", "Could not find archive for stream : " + otherStream, "\"messages\":[]");
    }

    @Test
    void aRetrievalOfAnotherStreamIsNotDeletedThroughAStreamTheUserMayEdit() {
        final DataLakeRetrievalResultService results = host.getInstance(DataLakeRetrievalResultService.class);
        final String retrievalId = new ObjectId().toHexString();
        // The retrieval belongs to another, random stream, not `STREAM_ID`.
        results.addRetrievalResult(new DataLakeRetrievalResult(retrievalId, DataLakeStorageType.ICEBERG, new ObjectId().toHexString(),
                List.of(), NOON, NOON.plusSeconds(60), NOON, 1L, 0L, false, "admin"));
        // Only `DataLakeService` is passed in, and the other arguments are null or empty.
        final DataLakeResource resource = new DataLakeResource(host.getInstance(DataLakeService.class), null, null, Set.of(), null, null);
        // The account's instance initialiser gives it delete permission on archives and edit
        // permission on `STREAM_ID` only.
        final SimpleAccountRealm realm = new SimpleAccountRealm("editor") {
            {
                add(new SimpleAccount("editor", "editor-password", getName(), Set.of(), Set.of(
                        new WildcardPermission("data_lake_archive:delete"), new WildcardPermission("streams:edit:" + STREAM_ID))));
            }
        };
        final Subject editor = new Subject.Builder(new DefaultSecurityManager(realm)).buildSubject();
        editor.login(new UsernamePasswordToken("editor", "editor-password"));
        // Binds the subject to the current thread so the resource's permission checks see it. The
        // `finally` unbinds it so no later code on this thread runs as the editor.
        ThreadContext.bind(editor);
        try {
            // The retrieval's stream does not match `STREAM_ID`, so the delete is refused with an
            // exception.
            assertThatThrownBy(() -> resource.deleteRestoredArchive(STREAM_ID, retrievalId))
                    .isInstanceOf(IllegalArgumentException.class);
        } finally {
            ThreadContext.unbindSubject();
        }
        // The refusal must leave the stored retrieval in place.
        assertThat(results.getRetrievalResult(retrievalId)).isPresent();
    }

    @Test
    void searchingTheDataLakeThroughTheSearchApiIsRefusedWithoutALicence() {
        // A minimal user whose id and name are both "admin".
        final org.graylog2.plugin.database.users.User user = new org.graylog2.plugin.database.users.User() {
            @Override
            public String getId() {
                return "admin";
            }

            @Override
            public String getName() {
                return "admin";
            }
        };
        // Covers NOON minus one hour to NOON plus one hour, using the stream written in setup.
        final Query query = Query.builder().id("q1").query(new IcebergBackendQuery(null, ""))
                .timerange(AbsoluteRange.create(new DateTime(NOON.toEpochMilli() - 3_600_000, DateTimeZone.UTC), new DateTime(NOON.toEpochMilli() + 3_600_000, DateTimeZone.UTC)))
                .searchTypes(Set.of(new IcebergRowsList("rows", Optional.empty(), Optional.empty(), Set.of(STREAM_ID), List.of(), Set.of(), null, null, null, 10, 10)))
                .build();
        // The `SearchUser` allows every permission, so the refusal checked below can only come
        // from the licence check.
        final SearchJob job = host.getInstance(SearchExecutor.class).executeSync(Search.builder().id("s1").queries(Set.of(query)).build(),
                new SearchUser(user, permission -> true, (permission, id) -> true, null, Map.of()), ExecutionState.empty());

        final QueryResult result = job.results().get("q1");
        // No search type result is produced, and the query carries a single error about the
        // missing Enterprise licence.
        assertThat(result.searchTypes()).isEmpty();
        assertThat(result.errors()).singleElement().satisfies(error ->
                assertThat(error.description()).isEqualTo("Data Lake query not possible, missing Enterprise license."));
    }
}
