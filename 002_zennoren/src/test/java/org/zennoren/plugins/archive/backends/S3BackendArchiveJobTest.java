/*
 * Runs the S3 archive backend inside a started host against two in-process HTTP servers on the
 * loopback address. One answers the search calls made while reading and restoring an index. The
 * other plays a path-style object store that keeps buckets, objects and multipart uploads in
 * memory. Before each test both servers and then the host start: the host's search hosts point at
 * the first server, and s3Settings points the backend at the second. The tests then read the
 * store's maps and lists directly to see what was written, uploaded in parts or deleted.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.graylog2.Configuration;
import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.indexset.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.ArchivePluginModule;
import org.zennoren.plugins.archive.backends.s3.S3BackendClient;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettings;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsValidator;
import org.zennoren.plugins.archive.config.ArchiveConfigProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.scheduler.JobExecutionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The S3 archive backend against an object store played on 127.0.0.1 (its endpoint comes from the
 * backend's settings), with the search server played there too: a stored S3 backend archives an
 * index into the bucket, restores it and deletes it again.
 */
class S3BackendArchiveJobTest {
    /**
     * The two hits served on the first scroll page; the archive test expects exactly these two
     * documents to be counted and restored.
     */
    private static final String DOCUMENTS = "["
            + "{\"_source\":{\"message\":\"first\",\"source\":\"host-a\",\"timestamp\":\"2026-01-01 10:00:00.000\",\"streams\":[\"s1\"]}},"
            + "{\"_source\":{\"message\":\"second\",\"source\":\"host-b\",\"timestamp\":\"2026-01-01 11:00:00.000\",\"streams\":[\"s1\"]}}]";

    /**
     * Serves as the host's data directory and also holds the spool directory and the file that is
     * uploaded in parts.
     */
    @TempDir
    Path dataDir;

    private HttpServer searchServer;
    private HttpServer objectStore;
    /** Objects of the played store, "bucket/key" to content. */
    private final Map<String, byte[]> objects = new TreeMap<>();
    /** Multipart uploads in progress, "bucket/key" to the parts by number. */
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new TreeMap<>();
    /**
     * Length of every part received, in arrival order; it is filled on the server's handler thread
     * and read on the test thread.
     */
    private final List<Integer> partSizes = new CopyOnWriteArrayList<>();
    /**
     * A list rather than a set, so a second create of the same bucket would show up twice and fail
     * the containsExactly check in the archive test.
     */
    private final List<String> buckets = new CopyOnWriteArrayList<>();
    private HostInjector host;
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final ObjectMapper mapper = new ObjectMapper();

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back through
        // getAddress().getPort() when the host settings and the S3 settings are built.
        searchServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        searchServer.createContext("/", this::answerSearch);
        searchServer.start();
        objectStore = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        objectStore.createContext("/", this::answerObjectStore);
        objectStore.start();
        // Only the search server's port goes into the host settings; the object store is reached
        // solely through the endpoint in s3Settings. "http_port" 0 gives the host a free port,
        // which get() finds through getBaseUri.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "elasticsearch_hosts", "http://127.0.0.1:" + searchServer.getAddress().getPort())),
                List.of(new LicensePluginModule(),
                        new ArchivePluginModule(new ElasticsearchConfiguration(), new Configuration(false, dataDir))));
        // Comes after both servers have started, so their ports are known and requests from the
        // host find them listening.
        host.start();
    }

    @AfterEach
    void stop() {
        host.close();
        searchServer.stop(0);
        objectStore.stop(0);
    }

    /**
     * Has only three answers: a search whose URI has a query string (the scroll start, such as
     * "?scroll=1m") returns both documents with scroll id "s1"; a POST to "/_search/scroll"
     * returns an empty page, which ends the scroll; every other request gets "{}" with status 200.
     */
    private void answerSearch(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body;
        if (path.endsWith("/_search") && exchange.getRequestURI().getQuery() != null) {
            body = "{\"_scroll_id\":\"s1\",\"hits\":{\"total\":{\"value\":2},\"hits\":" + DOCUMENTS + "}}";
        } else if (path.equals("/_search/scroll") && exchange.getRequestMethod().equals("POST")) {
            body = "{\"_scroll_id\":\"s1\",\"hits\":{\"total\":{\"value\":2},\"hits\":[]}}";
        } else {
            body = "{}";
        }
        respond(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Path-style S3 calls: bucket head/create, object put/get/head, multipart upload, list (v2), batch delete. */
    private synchronized void answerObjectStore(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        // The leading slash is dropped, so "archive-bucket/archives/x" splits at its first slash
        // into the bucket and the key.
        final String path = exchange.getRequestURI().getPath().substring(1);
        // An absent query becomes "", so the equals and contains checks below never see null.
        final String query = Optional.ofNullable(exchange.getRequestURI().getRawQuery()).orElse("");
        final int slash = path.indexOf('/');
        final String bucket = slash < 0 ? path : path.substring(0, slash);
        // The body is read before dispatch on every request, even where no branch uses it.
        final byte[] body = readBody(exchange);
        // No slash, or a slash only at the end as in "archive-bucket/", marks a call on the bucket
        // itself rather than on an object.
        if (slash < 0 || slash == path.length() - 1) {
            if (method.equals("HEAD")) {
                // A bucket exists only after a PUT on its path; until then HEAD answers 404.
                respond(exchange, buckets.contains(bucket) ? 200 : 404, null);
            } else if (method.equals("PUT")) {
                buckets.add(bucket);
                respond(exchange, 200, new byte[0]);
            } else if (method.equals("GET") && query.contains("list-type=2")) {
                final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>")
                        .append(bucket).append("</Name><IsTruncated>false</IsTruncated>");
                objects.forEach((name, content) -> {
                    if (name.startsWith(bucket + "/")) {
                        xml.append("<Contents><Key>").append(name.substring(bucket.length() + 1)).append("</Key><Size>")
                                .append(content.length).append("</Size></Contents>");
                    }
                });
                respond(exchange, 200, xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && query.startsWith("delete")) {
                final Matcher keys = Pattern.compile("<Key>(.*?)</Key>").matcher(new String(body, StandardCharsets.UTF_8));
                while (keys.find()) {
                    objects.remove(bucket + "/" + keys.group(1));
                }
                respond(exchange, 200, "<DeleteResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></DeleteResult>".getBytes(StandardCharsets.UTF_8));
            } else {
                respond(exchange, 400, new byte[0]);
            }
            return;
        }
        // The decoded full name keeps the bucket prefix, such as
        // "archive-bucket/archives/segment", and is the key in both objects and uploads.
        final String name = URLDecoder.decode(path, StandardCharsets.UTF_8);
        final String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        // When the content hash header starts with "STREAMING-", the body carries chunk framing
        // that decodeChunks strips; any other body is stored as sent.
        final byte[] content = sha != null && sha.startsWith("STREAMING-") ? decodeChunks(body) : body;
        // Every upload gets the id "upload-1", so uploads are told apart only by object name, and
        // starting a new upload replaces any parts already held for that name.
        if (query.equals("uploads") && method.equals("POST")) {
            uploads.put(name, new TreeMap<>());
            respond(exchange, 200, ("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + name.substring(bucket.length() + 1)
                    + "</Key><UploadId>upload-1</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (query.contains("uploadId=")) {
            switch (method) {
                case "PUT" -> {
                    // Pulls the number out of the query, so "partNumber=2&uploadId=upload-1" gives
                    // 2.
                    final int part = Integer.parseInt(query.replaceAll(".*partNumber=(\\d+).*", "$1"));
                    uploads.get(name).put(part, content);
                    partSizes.add(content.length);
                    exchange.getResponseHeaders().add("ETag", "\"part-" + part + "\"");
                    respond(exchange, 200, new byte[0]);
                }
                // Complete: parts are joined in ascending part number because of the TreeMap,
                // whatever their arrival order; the part list in the request body is not read. The
                // entry is removed, which is why tests can expect uploads to be empty afterwards.
                case "POST" -> {
                    final ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    uploads.remove(name).values().forEach(whole::writeBytes);
                    objects.put(name, whole.toByteArray());
                    respond(exchange, 200, "<CompleteMultipartUploadResult><ETag>\"whole\"</ETag></CompleteMultipartUploadResult>".getBytes(StandardCharsets.UTF_8));
                }
                // Any other method carrying an uploadId, such as the DELETE of an abort, discards
                // the parts and answers 204.
                default -> {
                    uploads.remove(name);
                    respond(exchange, 204, null);
                }
            }
            return;
        }
        switch (method) {
            case "PUT" -> {
                objects.put(name, content);
                exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(name.hashCode()) + "\"");
                respond(exchange, 200, new byte[0]);
            }
            case "HEAD" -> {
                // The stored length is sent back as a header because the response itself carries
                // no body.
                if (objects.containsKey(name)) {
                    exchange.getResponseHeaders().add("Content-Length", String.valueOf(objects.get(name).length));
                }
                respond(exchange, objects.containsKey(name) ? 200 : 404, null);
            }
            case "GET" -> {
                if (objects.containsKey(name)) {
                    respond(exchange, 200, objects.get(name));
                } else {
                    // A missing object returns a 404 with a NoSuchKey error body.
                    respond(exchange, 404, "<Error><Code>NoSuchKey</Code><Message>no such key</Message></Error>".getBytes(StandardCharsets.UTF_8));
                }
            }
            default -> respond(exchange, 400, new byte[0]);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The body of a signed streaming upload: "size;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] decodeChunks(byte[] body) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            final String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            final int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows; this path is taken for HEAD, for
        // null and for empty replies. A positive length must be followed by exactly that many
        // bytes.
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * The path is relative to the host's base URI. The call uses basic auth as "admin" with the
     * root password from the host settings.
     */
    private HttpResponse<String> get(String path) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The secret is encrypted with the host's own EncryptedValueService so the backend can decrypt
     * it. The output path is relative, since the validator test shows an absolute one is refused.
     */
    private S3BackendSettingsDTOV1 s3Settings(String bucket) {
        return S3BackendSettingsDTOV1.builder()
                .bucket(bucket)
                .awsAccessKeyId("test-access-key")
                .awsSecretAccessKey(host.getInstance(EncryptedValueService.class).encrypt("test-secret-key"))
                .endpointUri(URI.create("http://127.0.0.1:" + objectStore.getAddress().getPort()))
                .outputPath("archives")
                .spoolDirectory(dataDir.resolve("spool").toString())
                .build();
    }

    /**
     * Returns the saved config; tests rely on the id it carries to read the backend back and to
     * find its catalog entries.
     */
    private ArchiveBackendConfig storeBackend(S3BackendSettingsDTOV1 settings) {
        return host.getInstance(ArchiveBackendService.class)
                .save(ArchiveBackendConfig.builder().title("object store").settings(settings).build());
    }

    @Test
    void archivesAnIndexIntoTheBucketRestoresAndDeletesIt() throws Exception {
        final ArchiveBackendConfig config = storeBackend(s3Settings("archive-bucket"));
        final HttpResponse<String> served = get("backends/" + config.id());
        assertThat(served.statusCode()).isEqualTo(200);
        // The REST view of the stored backend reports the S3 type under "/settings/type".
        assertThat(mapper.readTree(served.body()).at("/settings/type").asText()).isEqualTo(S3BackendSettingsDTOV1.TYPE_NAME);
        final ArchiveBackend backend = host.getInstance(ArchiveBackendFactory.class).create(config);
        final DateTime createdAt = DateTime.now(DateTimeZone.UTC);

        backend.createArchive("test_0_1", "test_0", Optional.empty(), backend.createProgressMonitor("test_0"), createdAt, 2, 1);

        // The bucket was missing, so archiving created it exactly once.
        assertThat(buckets).containsExactly("archive-bucket");
        final CatalogEntryDTO entry = host.getInstance(ArchiveMetadataService.class)
                .findByBackendAndArchiveId(config.id(), "test_0_1").orElseThrow();
        assertThat(entry.documentCount()).isEqualTo(2);
        final String prefix = "archive-bucket/" + backend.outputPath("test_0_1", createdAt);
        assertThat(objects.keySet()).hasSize(entry.segments().size() + 1).allMatch(name -> name.startsWith(prefix));
        assertThat(backend.loadAllMetadata()).extracting(IndexArchiveMetadata::archiveId).containsExactly("test_0_1");

        final IndexArchiveMetadata metadata = backend.load(entry).orElseThrow();
        final IndexSet restoredArchives = host.getInstance(ArchiveIndexSetProvider.class).get().orElseThrow();
        final Indices indices = host.getInstance(Indices.class);
        // The target index has to exist in the restored-archives index set before restoreArchive
        // writes into it.
        indices.create("restored-archive-test_0", restoredArchives);
        final AtomicLong restored = new AtomicLong();
        // The restored counter is passed in and filled by the backend; both searched documents
        // must arrive.
        backend.restoreArchive(metadata, new JobExecutionContext(null, null, null), restored, "restored-archive-test_0");
        assertThat(restored.get()).isEqualTo(2);
        assertThat(indices.documentCount("restored-archive-test_0")).isEqualTo(2);

        backend.deleteArchive(entry);
        // Deleting the archive empties the store.
        assertThat(objects).isEmpty();
    }

    @Test
    void servesTheRegionsForTheBackendFormWithoutGlobalOnes() throws Exception {
        final HttpResponse<String> response = get("backends/s3/regions");

        assertThat(response.statusCode()).isEqualTo(200);
        final var regions = mapper.readTree(response.body());
        // "total" must equal the length of the "regions" array and be above zero.
        assertThat(regions.get("total").asInt()).isEqualTo(regions.get("regions").size()).isPositive();
        assertThat(response.body()).contains("\"us-east-1\"").doesNotContain("aws-global");
    }

    @Test
    void refusesSettingsTheStoreCannotTake() {
        final S3BackendSettingsValidator validator = host.getInstance(S3BackendSettingsValidator.class);
        final S3BackendSettingsDTOV1 valid = s3Settings("archive-bucket");

        assertThat(validator.validate(valid, null).failed()).isFalse();
        // Uppercase letters and an underscore make the bucket name invalid.
        assertThat(validator.validate(s3Settings("Bad_Bucket"), null).getErrors()).containsKey("bucket");
        assertThat(validator.validate(valid.toBuilder().outputPath("/archives").build(), null).getErrors().toString())
                .contains("Path cannot be absolute");
        // Without an endpoint both "endpoint_uri" and "aws_region" are flagged.
        assertThat(validator.validate(valid.toBuilder().endpointUri(null).build(), null).getErrors())
                .containsKeys("endpoint_uri", "aws_region");
        assertThat(validator.validate(valid.toBuilder().endpointUri(URI.create("ftp://127.0.0.1/")).build(), null).getErrors().toString())
                .contains("Unsupported URI scheme: ftp");
        // The second argument is the previously stored settings; changing the bucket relative to
        // them is refused.
        assertThat(validator.validate(s3Settings("other-bucket"), valid).getErrors()).containsKey("bucket");
    }

    @Test
    void anUpdateKeepsOrDeletesTheStoredSecret() {
        final ArchiveBackendConfig stored = storeBackend(s3Settings("archive-bucket"));
        final ArchiveBackend backend = host.getInstance(ArchiveBackendFactory.class).create(stored);
        final S3BackendSettingsDTOV1 settings = (S3BackendSettingsDTOV1) stored.settings();

        // A keep marker makes prepareConfigUpdate carry over the stored encrypted secret, which
        // decrypts to the original value.
        final ArchiveBackendConfig kept = backend.prepareConfigUpdate(stored.toBuilder()
                .settings(settings.toBuilder().awsSecretAccessKey(EncryptedValue.builder().isKeepValue(true).build()).build()).build());
        // A delete marker leaves an unset value in place of the stored secret.
        final ArchiveBackendConfig deleted = backend.prepareConfigUpdate(stored.toBuilder()
                .settings(settings.toBuilder().awsSecretAccessKey(EncryptedValue.builder().isDeleteValue(true).build()).build()).build());

        assertThat(host.getInstance(EncryptedValueService.class).decrypt(((S3BackendSettingsDTOV1) kept.settings()).awsSecretAccessKey().orElseThrow()))
                .isEqualTo("test-secret-key");
        assertThat(((S3BackendSettingsDTOV1) deleted.settings()).awsSecretAccessKey().orElseThrow().isSet()).isFalse();
        // The default backend named in the archive config is used here as a backend of another
        // kind.
        final ArchiveBackendConfig fileSystemBackend = host.getInstance(ArchiveBackendService.class)
                .get(host.getInstance(ArchiveConfigProvider.class).get().backendId()).orElseThrow();
        assertThatThrownBy(() -> backend.prepareConfigUpdate(fileSystemBackend)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void uploadsFilesOverOneChunkInPartsAndAbortsACancelledUpload() throws Exception {
        final S3BackendSettings settings = host.getInstance(S3BackendSettings.Converter.class).fromDto(s3Settings("archive-bucket"));
        final S3BackendClient client = new S3BackendClient(settings);
        client.createBucket();
        // A length of two chunks plus 5 gives three parts: two of UPLOAD_CHUNK_SIZE and a 5-byte
        // tail. Seed 7 makes the bytes the same on every run.
        final byte[] content = new byte[S3BackendClient.UPLOAD_CHUNK_SIZE * 2 + 5];
        new Random(7).nextBytes(content);
        final Path file = Files.write(dataDir.resolve("segment"), content);
        final ArchivingProgressMonitor monitor = new ArchivingProgressMonitor("test_0");

        // The 7 is the document count, which the monitor reports as uploaded once the upload
        // finishes.
        client.uploadFileWithProgress(file.toFile(), "archives/segment", 7, monitor);

        assertThat(objects.get("archive-bucket/archives/segment")).isEqualTo(content);
        // Only the part sizes are checked, not the order in which the parts arrived.
        assertThat(partSizes).containsExactlyInAnyOrder(S3BackendClient.UPLOAD_CHUNK_SIZE, S3BackendClient.UPLOAD_CHUNK_SIZE, 5);
        assertThat(uploads).isEmpty();
        assertThat(monitor.getUploadedDocuments()).isEqualTo(7);

        final ArchivingProgressMonitor cancelled = new ArchivingProgressMonitor("test_0");
        // Cancelled before the call, so no object may appear and no multipart upload may be left
        // open.
        cancelled.setCancelled();
        client.uploadFileWithProgress(file.toFile(), "archives/cancelled", 7, cancelled);
        assertThat(objects).doesNotContainKey("archive-bucket/archives/cancelled");
        assertThat(uploads).isEmpty();
    }
}
