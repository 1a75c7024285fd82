package org.zennoren.enterprise.integrations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jakarta.ws.rs.BadRequestException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.inputs.persistence.InputStateData;
import org.graylog2.inputs.persistence.InputStatusRecord;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Message;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeCodec;
import org.zennoren.enterprise.integrations.awssecuritylake.SecurityLakeTransport;
import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeCodec;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeResourceCheckpoints;
import org.zennoren.enterprise.integrations.crowdstrike.CrowdStrikeTransport;
import org.zennoren.enterprise.integrations.f5networks.F5Codec;
import org.zennoren.enterprise.integrations.f5networks.F5Offset;
import org.zennoren.enterprise.integrations.f5networks.F5Transport;
import org.zennoren.enterprise.integrations.gcp.GCPCheckPoints;
import org.zennoren.enterprise.integrations.gcp.GCPCodec;
import org.zennoren.enterprise.integrations.gcp.GCPTransport;
import org.zennoren.enterprise.integrations.generics3.GenericS3Codec;
import org.zennoren.enterprise.integrations.generics3.GenericS3Transport;
import org.zennoren.enterprise.integrations.gmail.GmailCheckpoint;
import org.zennoren.enterprise.integrations.gmail.GmailCodec;
import org.zennoren.enterprise.integrations.gmail.GmailTransport;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCheckpoints;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceCodec;
import org.zennoren.enterprise.integrations.googleworkspace.WorkspaceTransport;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Checkpoints;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Codec;
import org.zennoren.enterprise.integrations.googleworkspacev2.GoogleWorkspaceV2Transport;
import org.zennoren.enterprise.integrations.mimecast.MimecastCodec;
import org.zennoren.enterprise.integrations.mimecast.MimecastOffset;
import org.zennoren.enterprise.integrations.mimecast.MimecastTransport;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Codec;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Offset;
import org.zennoren.enterprise.integrations.mimecastv2.MimecastV2Transport;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderCheckpoints;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderCodec;
import org.zennoren.enterprise.integrations.microsoftdefender.DefenderTransport;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphCheckpoints;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphCodec;
import org.zennoren.enterprise.integrations.microsoftgraph.GraphTransport;
import org.zennoren.enterprise.integrations.microsoftgraph.external.GraphClientFactory;
import org.zennoren.enterprise.integrations.office365.O365Checkpoints;
import org.zennoren.enterprise.integrations.office365.Office365Codec;
import org.zennoren.enterprise.integrations.office365.Office365Transport;
import org.zennoren.enterprise.integrations.office365.external.O365ClientFactory;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCheckpoint;
import org.zennoren.enterprise.integrations.okta.OktaSyslogCodec;
import org.zennoren.enterprise.integrations.okta.OktaSyslogTransport;
import org.zennoren.enterprise.integrations.sophos.SophosCodec;
import org.zennoren.enterprise.integrations.sophos.SophosOffset;
import org.zennoren.enterprise.integrations.sophos.SophosTransport;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESCodec;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESOffset;
import org.zennoren.enterprise.integrations.symantecses.SymantecSESTransport;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDRCodec;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDROffset;
import org.zennoren.enterprise.integrations.symantecedr.SymantecEDRTransport;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Each integration's poll as the host joins it: the transport reads its API, played on 127.0.0.1
 * at the endpoint that the input's configuration or a host setting names, from the stored checkpoint,
 * hands each record on for its codec, and stores the checkpoint that the next poll starts from (the
 * S3 input keeps its position in memory; Security Lake's position is the queue, whose notices it deletes).
 */
class IntegrationPollsTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static HttpServer api;
    /** The replacement Microsoft sign-in host: the token client takes HTTPS hosts only. */
    private static HttpsServer login;
    /** A throwaway self-signed certificate for 127.0.0.1, for the HTTPS replacements. */
    private static SSLContext tls;
    private static Path tlsStore;
    /** Each request the replacement API got. */
    private static final List<Request> requests = new CopyOnWriteArrayList<>();

    private record Request(String path, String query, String body, Headers headers) {
    }

    @BeforeAll
    static void start() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/okta/api/v1/logs", exchange -> reply(exchange, "[{\"uuid\":\"o1\",\"published\":\"2024-05-01T10:00:00.000Z\","
                + "\"eventType\":\"user.session.start\",\"displayMessage\":\"User login to Okta\",\"actor\":{\"alternateId\":\"ann@example.org\"}}]"));
        api.createContext("/edr/atpapi/oauth2/tokens", exchange -> reply(exchange, "{\"access_token\":\"edr-token\"}"));
        api.createContext("/edr/atpapi/v2/events", exchange -> reply(exchange, "{\"result\":[{\"type_id\":8001,"
                + "\"message\":\"Process blocked\",\"device_name\":\"pc-7\",\"log_time\":\"2024-05-01T10:00:00.000Z\"}]}"));
        api.createContext("/sophos/token", exchange -> reply(exchange, "{\"access_token\":\"sophos-token\"}"));
        api.createContext("/sophos/whoami", exchange -> reply(exchange, "{\"id\":\"tenant-1\",\"apiHosts\":{\"dataRegion\":\"" + apiUrl() + "sophos/region\"}}"));
        api.createContext("/sophos/region/siem/v1/alerts", exchange -> reply(exchange, exchange.getRequestURI().getQuery().contains("cursor=c2")
                ? "{\"items\":[{\"type\":\"alert\",\"description\":\"Second\",\"location\":\"pc-2\"}],\"has_more\":false}"
                : "{\"items\":[{\"type\":\"alert\",\"description\":\"Malware found\",\"location\":\"pc-1\"}],\"has_more\":true,\"next_cursor\":\"c2\"}"));
        api.createContext("/api/audit/get-audit-events", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.setAttribute("body", body);
            reply(exchange, body.contains("\"pageToken\":\"p2\"")
                    ? "{\"meta\":{\"pagination\":{}},\"data\":[{\"eventTime\":\"2024-05-01T10:05:00+0000\",\"user\":\"bob@example.org\"}]}"
                    : "{\"meta\":{\"pagination\":{\"next\":\"p2\"}},\"data\":[{\"eventTime\":\"2024-05-01T10:00:00+0000\",\"user\":\"ann@example.org\"}]}");
        });
        api.createContext("/s3-bucket", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/s3-bucket")) {
                reply(exchange, "application/xml", ("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>s3-bucket</Name>"
                        + "<Prefix>logs/</Prefix><KeyCount>2</KeyCount><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
                        + "<Contents><Key>logs/old.log</Key><LastModified>2020-01-01T00:00:00.000Z</LastModified><Size>9</Size></Contents>"
                        + "<Contents><Key>logs/new.log.gz</Key><LastModified>" + Instant.now() + "</LastModified><Size>40</Size></Contents>"
                        + "</ListBucketResult>").getBytes(StandardCharsets.UTF_8));
            } else {
                final ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
                    out.write("{\"message\":\"GET /index.html\",\"host\":\"web-1\"}\n\nplain line\n".getBytes(StandardCharsets.UTF_8));
                }
                reply(exchange, "application/octet-stream", gzipped.toByteArray());
            }
        });
        api.createContext("/ses/v1/oauth2/tokens", exchange -> reply(exchange, "{\"access_token\":\"ses-token\"}"));
        api.createContext("/ses/v1/incidents", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.setAttribute("body", body);
            reply(exchange, body.contains("\"next\":\"n2\"")
                    ? "{\"incidents\":[{\"type\":\"incident\",\"summary\":\"Second\",\"device_name\":\"pc-4\"}]}"
                    : "{\"incidents\":[{\"type\":\"incident\",\"summary\":\"Ransomware\",\"device_name\":\"pc-3\"}],\"next\":\"n2\"}");
        });
        api.createContext("/ses/v1/event-export/stream/stream-1/0", exchange -> reply(exchange, "application/x-ndjson",
                "{\"type_id\":8031,\"message\":\"File detected\",\"device_name\":\"pc-5\"}\n{\"type_id\":8032,\"device_name\":\"pc-6\"}\n"
                        .getBytes(StandardCharsets.UTF_8)));
        api.createContext("/cs/oauth2/token", exchange -> reply(exchange, "{\"access_token\":\"cs-token\",\"expires_in\":1800}"));
        api.createContext("/cs/sensors/entities/datafeed/v2/", exchange -> reply(exchange, "{\"resources\":[{\"dataFeedURL\":\"" + apiUrl()
                + "cs/stream\",\"sessionToken\":{\"token\":\"stream-token\"},\"refreshActiveSessionURL\":\"" + apiUrl()
                + "cs/refresh\",\"refreshActiveSessionInterval\":1800}]}"));
        api.createContext("/cs/stream", exchange -> reply(exchange, "application/json",
                ("{\"metadata\":{\"offset\":42,\"eventType\":\"DetectionSummaryEvent\"},\"event\":{\"DetectName\":\"Credential theft\",\"ComputerName\":\"pc-8\"}}\n"
                        + "{\"metadata\":{\"offset\":43,\"eventType\":\"AuthActivityAuditEvent\"},\"event\":{\"OperationName\":\"userAuthenticate\"}}\n")
                        .getBytes(StandardCharsets.UTF_8)));
        api.createContext("/google/token", exchange -> reply(exchange, "{\"access_token\":\"gw-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"));
        api.createContext("/gw/admin/reports/v1/activity/users/all/applications/login", exchange -> reply(exchange,
                String.valueOf(exchange.getRequestURI().getQuery()).contains("pageToken=g2")
                        ? "{\"items\":[{\"id\":{\"applicationName\":\"login\",\"customerId\":\"C1\"},\"actor\":{\"email\":\"bob@example.org\"},\"events\":[{\"name\":\"logout\"}]}]}"
                        : "{\"items\":[{\"id\":{\"applicationName\":\"login\",\"customerId\":\"C1\"},\"actor\":{\"email\":\"ann@example.org\"},\"events\":[{\"name\":\"login_success\"}]}],\"nextPageToken\":\"g2\"}"));
        api.createContext("/oauth/token", exchange -> reply(exchange, "{\"access_token\":\"mc2-token\",\"expires_in\":3600}"));
        api.createContext("/api/dlp/get-logs", exchange -> {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.setAttribute("body", body);
            reply(exchange, body.contains("\"pageToken\":\"d2\"")
                    ? "{\"meta\":{\"pagination\":{}},\"data\":{\"dlpLogs\":[{\"eventTime\":\"2024-05-01T10:05:00+0000\",\"senderAddress\":\"bob@example.org\"}]}}"
                    : "{\"meta\":{\"pagination\":{\"pageToken\":\"d2\"}},\"data\":{\"dlpLogs\":[{\"eventTime\":\"2024-05-01T10:00:00+0000\",\"senderAddress\":\"ann@example.org\"}]}}");
        });
        api.createContext("/api/archive/get-archive-search-logs", exchange -> reply(exchange,
                "{\"meta\":{\"pagination\":{}},\"data\":{\"logs\":[{\"createTime\":\"2024-05-01T10:00:00+0000\",\"emailAddr\":\"ann@example.org\"}]}}"));
        api.createContext("/defender/api/alerts", exchange -> reply(exchange, "{\"value\":[{\"title\":\"Suspicious PowerShell\",\"severity\":\"High\","
                + "\"computerDnsName\":\"pc-9\",\"alertCreationTime\":\"2024-05-01T10:00:00.000Z\"}]}"));
        api.createContext("/google-p12/token", exchange -> reply(exchange, "{\"access_token\":\"gw1-token\",\"expires_in\":3600,\"token_type\":\"Bearer\"}"));
        api.createContext("/gw1/admin/reports/v1/activity/users/all/applications/login", exchange -> reply(exchange,
                "{\"items\":[{\"id\":{\"applicationName\":\"login\",\"customerId\":\"C1\",\"time\":\"2024-05-01T10:00:00.000Z\"},"
                        + "\"actor\":{\"email\":\"ann@example.org\"},\"events\":[{\"name\":\"login_success\",\"type\":\"login\"}]}]}"));
        api.createContext("/gw1/admin/reports/v1/activity/users/all/applications/drive", exchange -> reply(exchange,
                String.valueOf(exchange.getRequestURI().getQuery()).contains("pageToken=w2")
                        ? "{\"items\":[{\"id\":{\"applicationName\":\"drive\",\"customerId\":\"C1\"},\"actor\":{\"email\":\"bob@example.org\"},\"events\":[{\"name\":\"edit\"}]}]}"
                        : "{\"items\":[{\"id\":{\"applicationName\":\"drive\",\"customerId\":\"C1\"},\"actor\":{\"email\":\"ann@example.org\"},\"events\":[{\"name\":\"view\"}]}],\"nextPageToken\":\"w2\"}"));
        api.createContext("/api/gateway/get-rejections", exchange -> {
            requests.add(new Request(exchange.getRequestURI().getRawPath(), "", "", exchange.getRequestHeaders()));
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        api.createContext("/graph/v1.0/auditLogs/signIns", exchange -> reply(exchange, String.valueOf(exchange.getRequestURI().getQuery()).contains("$skiptoken=s2")
                ? "{\"value\":[{\"userPrincipalName\":\"bob@example.org\",\"appDisplayName\":\"Mail\",\"createdDateTime\":\"2024-05-01T10:05:00Z\"}]}"
                : "{\"value\":[{\"userPrincipalName\":\"ann@example.org\",\"appDisplayName\":\"Portal\",\"createdDateTime\":\"2024-05-01T10:00:00Z\"}],"
                        + "\"@odata.nextLink\":\"" + apiUrl() + "graph/v1.0/auditLogs/signIns?$skiptoken=s2\"}"));
        api.createContext("/o365/api/v1.0/o365-tenant/activity/feed/subscriptions/start", exchange -> reply(exchange, "{}"));
        api.createContext("/o365/api/v1.0/o365-tenant/activity/feed/subscriptions/content", exchange -> reply(exchange,
                "[{\"contentUri\":\"" + apiUrl() + "o365/blob/1\"}]"));
        api.createContext("/o365/blob/1", exchange -> reply(exchange, "[{\"OrganizationId\":\"org-1\",\"CreationTime\":\"2024-05-01T10:00:00\","
                + "\"Workload\":\"Exchange\",\"UserId\":\"ann@example.org\",\"Operation\":\"Send\",\"ResultStatus\":\"Succeeded\"}]"));
        api.createContext("/bq/bigquery/v2/projects/", IntegrationPollsTest::bigQuery);
        api.start();
        tlsStore = dataDir.resolve("replacement.p12");
        tls = selfSignedTls(tlsStore);
        login = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        login.setHttpsConfigurator(new HttpsConfigurator(tls));
        login.createContext("/def-tenant/oauth2/v2.0/token", exchange -> reply(exchange,
                "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"def-token\"}"));
        login.createContext("/graph-tenant/oauth2/v2.0/token", exchange -> reply(exchange,
                "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"graph-token\"}"));
        login.createContext("/o365-tenant/oauth2/v2.0/token", exchange -> reply(exchange,
                "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"o365-token\"}"));
        login.createContext("/check-tenant/oauth2/v2.0/token", exchange -> reply(exchange,
                "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"check-token\"}"));
        login.createContext("/refused-tenant/oauth2/v2.0/token", exchange -> {
            final byte[] error = "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(401, error.length);
            exchange.getResponseBody().write(error);
            exchange.close();
        });
        login.start();
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789",
                "mimecast_v2_api_url", apiUrl(), "defender_api_url", apiUrl() + "defender",
                "defender_login_url", loginUrl(), "google_workspace_api_url", apiUrl() + "gw1",
                "google_token_url", apiUrl() + "google-p12/token", "google_bigquery_url", apiUrl() + "bq/")),
                List.of(new LicensePluginModule(), new IntegrationsTestModule()));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
        api.stop(0);
        login.stop(0);
    }

    /** Makes a self-signed certificate for 127.0.0.1 in a PKCS12 store (password "changeit") and a TLS context serving it. */
    private static SSLContext selfSignedTls(Path keyStore) throws Exception {
        newKeyPair(keyStore, "replacement", "changeit", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The BigQuery replacement: each dataset holds one old table whose name names the log type it was exported for, and
     * each query answers with one row of the JSON of a log record of the queried table's project.
     */
    private static void bigQuery(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String[] parts = path.substring("/bq/bigquery/v2/projects/".length()).split("/");
        final ObjectMapper json = new ObjectMapper();
        exchange.setAttribute("body", "");
        if (exchange.getRequestMethod().equals("DELETE")) {
            reply(exchange, "application/json", new byte[0]);
        } else if (path.endsWith("/tables")) {
            final String table = parts[2].equals("gmail_dataset") ? "daily_20240501" : "cloudaudit_googleapis_com_activity_20240501";
            final List<Map<String, Object>> tables = Stream.of(table, "daily_").map(name -> Map.<String, Object>of("id", parts[0] + ":" + parts[2] + "." + name,
                    "type", "TABLE", "creationTime", "1000", "tableReference", Map.of("projectId", parts[0], "datasetId", parts[2], "tableId", name))).toList();
            reply(exchange, json.writeValueAsString(Map.of("kind", "bigquery#tableList", "totalItems", 2, "tables", tables)));
        } else if (path.endsWith("/queries")) {
            // the client sends its queries gzipped
            final String body = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8);
            exchange.setAttribute("body", body);
            final String row = parts[0].equals("gmail-project")
                    ? "{\"event_info\":{\"timestamp_usec\":1714557600000000},\"message_info\":{\"subject\":\"Quarterly report\",\"source\":{\"address\":\"ann@example.org\"}}}"
                    : "{\"logName\":\"projects/gcp-project/logs/cloudaudit.googleapis.com%2Factivity\",\"timestamp\":\"2024-05-01T10:00:00Z\","
                            + "\"resource\":{\"labels\":{\"project_id\":\"gcp-project\"}},\"protopayload_auditlog\":{\"serviceName\":\"compute.googleapis.com\","
                            + "\"methodName\":\"instances.insert\",\"authenticationInfo\":{\"principalEmail\":\"ann@example.org\"}}}";
            reply(exchange, json.writeValueAsString(Map.of("kind", "bigquery#queryResponse", "jobComplete", true, "totalRows", "1",
                    "jobReference", Map.of("projectId", parts[0], "jobId", "job-" + requests.size(), "location", "US"),
                    "schema", Map.of("fields", List.of(Map.of("name", "json", "type", "STRING", "mode", "NULLABLE"))),
                    "rows", List.of(Map.of("f", List.of(Map.of("v", row)))))));
        } else {
            requests.add(new Request(path, String.valueOf(exchange.getRequestURI().getQuery()), "", exchange.getRequestHeaders()));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /** A service account key JSON, encrypted as the inputs store it, whose token endpoint is the replacement's. */
    private static EncryptedValue serviceAccountKey(String project) throws Exception {
        // A throwaway RSA key for a service account that only the replacement token endpoint knows.
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final String pem = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\\n-----END PRIVATE KEY-----\\n";
        final String keyJson = "{\"type\":\"service_account\",\"project_id\":\"" + project + "\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem
                + "\",\"client_email\":\"reader@" + project + ".iam.gserviceaccount.com\",\"client_id\":\"1\",\"token_uri\":\"" + apiUrl() + "google/token\"}";
        return host.getInstance(EncryptedValueService.class).encrypt(Base64.getEncoder().encodeToString(keyJson.getBytes(StandardCharsets.UTF_8)));
    }

    /** Makes a PKCS12 store with one self-signed RSA key pair under the alias, with keytool. */
    private static void newKeyPair(Path keyStore, String alias, String password, String dname, String... more) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", dname, "-validity", "1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password));
        command.addAll(List.of(more));
        final Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertThat(keytool.waitFor()).isZero();
    }

    /**
     * Runs the call with the JVM's trust store set to the replacement's certificate: the Microsoft token
     * client trusts that store, as the HTTP client made in the call reads it.
     */
    private static <T> T trustingReplacements(Callable<T> call) throws Exception {
        final Map<String, String> trust = Map.of("javax.net.ssl.trustStore", tlsStore.toString(),
                "javax.net.ssl.trustStorePassword", "changeit", "javax.net.ssl.trustStoreType", "PKCS12");
        trust.forEach(System::setProperty);
        try {
            return call.call();
        } finally {
            trust.keySet().forEach(System::clearProperty);
        }
    }

    private static String loginUrl() {
        return "https://127.0.0.1:" + login.getAddress().getPort() + "/";
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        reply(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        requests.add(new Request(exchange.getRequestURI().getRawPath(), String.valueOf(exchange.getRequestURI().getQuery()),
                exchange.getAttribute("body") != null ? (String) exchange.getAttribute("body")
                        : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders()));
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String apiUrl() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    private static List<Request> requestsTo(String path) {
        return requests.stream().filter(request -> request.path().equals(path)).toList();
    }

    private static CollectingInput input(Configuration config, Codec codec) throws MisfireException {
        return new CollectingInput(config, codec).launch();
    }

    /**
     * Polls twice; returns the checkpoint that the first poll stored and the second started from.
     */
    private static <C extends InputStateData> C pollTwice(PollingTransport<C> transport, CollectingInput input) {
        transport.pollOnce(input);
        final C stored = transport.loadCheckpoint(input.getId());
        transport.pollOnce(input);
        return stored;
    }

    /**
     * Runs the transport until done holds (ten seconds at the most) and settleMillis more, then stops it.
     */
    private static void runUntil(Transport transport, CollectingInput input, BooleanSupplier done, long settleMillis) throws Exception {
        transport.launch(input);
        try {
            for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(settleMillis);
        } finally {
            transport.stop();
        }
    }

    /**
     * Checks the source and text of the index-th message the input received, decoded.
     */
    private static void assertDecoded(Codec codec, CollectingInput input, int index, String source, String text) {
        final Message message = codec.decode(input.received.get(index));
        assertThat(message.getSource()).isEqualTo(source);
        assertThat(message.getMessage()).isEqualTo(text);
    }

    @Test
    void oktaPollResumesJustAfterTheNewestEventRead() throws Exception {
        final Configuration config = new Configuration(Map.of("okta_domain", apiUrl() + "okta", "api_token", "okta-token"));
        final OktaSyslogTransport transport = host.getInstance(OktaSyslogTransport.Factory.class).create(config);
        final OktaSyslogCodec codec = host.getInstance(OktaSyslogCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        transport.pollOnce(input);
        transport.pollOnce(input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "ann@example.org", "User login to Okta");
        final OktaSyslogCheckpoint stored = transport.loadCheckpoint(input.getId());
        assertThat(stored.lastEventTime().getMillis()).isEqualTo(DateTime.parse("2024-05-01T10:00:00.001Z").getMillis());
        final List<Request> reads = requestsTo("/okta/api/v1/logs");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("SSWS okta-token");
        assertThat(reads.get(1).query()).contains("since=2024-05-01T10:00:00.001Z");
    }

    @Test
    void symantecEdrPollQueriesFromTheStoredTimeWithItsToken() throws Exception {
        final Configuration config = new Configuration(Map.of("management_url", apiUrl() + "edr",
                "client_id", "edr-id", "client_secret", "edr-secret", "disable_tls_check", false));
        final SymantecEDRTransport transport = host.getInstance(SymantecEDRTransport.Factory.class).create(config);
        final SymantecEDRCodec codec = host.getInstance(SymantecEDRCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final SymantecEDROffset stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "pc-7", "Symantec EDR event 8001: Process blocked");
        assertThat(stored.eventsTime()).isNotNull();
        final List<Request> queries = requestsTo("/edr/atpapi/v2/events");
        assertThat(queries.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer edr-token");
        assertThat(queries.get(0).body()).contains("\"end_time\":\"" + ISODateTimeFormat.dateTime().withZoneUTC().print(stored.eventsTime()) + "\"");
        assertThat(queries.get(1).body()).contains("\"start_time\":\"" + ISODateTimeFormat.dateTime().withZoneUTC().print(stored.eventsTime()) + "\"");
    }

    @Test
    void sophosPollFollowsTheCursorInTheTenantsRegionAndStoresOnlyItsLogTypesTime() throws Exception {
        final Configuration config = new Configuration(Map.of("token_url", apiUrl() + "sophos/token",
                "whoami_url", apiUrl() + "sophos/whoami", "client_id", "sophos-id", "client_secret", "sophos-secret", "log_types", "alerts"));
        final SophosTransport transport = host.getInstance(SophosTransport.Factory.class).create(config);
        final SophosCodec codec = host.getInstance(SophosCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final SophosOffset stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(4);
        assertDecoded(codec, input, 0, "pc-1", "Sophos alert: Malware found");
        assertThat(stored.alertsTime()).isNotNull();
        assertThat(stored.eventsTime()).isNull();
        assertThat(requestsTo("/sophos/region/siem/v1/events")).isEmpty();
        final List<Request> reads = requestsTo("/sophos/region/siem/v1/alerts");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer sophos-token");
        assertThat(reads.get(0).headers().getFirst("X-Tenant-ID")).isEqualTo("tenant-1");
        assertThat(reads.get(1).query()).contains("cursor=c2");
        assertThat(reads.get(2).query()).contains("from_date=" + stored.alertsTime().getMillis() / 1000);
    }

    @Test
    void mimecastPollSignsEachPageAndReadsOnFromTheStoredTime() throws Exception {
        final String secretKey = Base64.getEncoder().encodeToString("mimecast-secret".getBytes(StandardCharsets.UTF_8));
        final Configuration config = new Configuration(Map.of("base_url", apiUrl().replaceAll("/$", ""), "access_key", "mc-access",
                "secret_key", secretKey, "app_id", "mc-app", "app_key", "mc-app-key", "enable_retries", false, "log_types", "audit_events"));
        final MimecastTransport transport = host.getInstance(MimecastTransport.Factory.class).create(config);
        final MimecastCodec codec = host.getInstance(MimecastCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final MimecastOffset stored = pollTwice(transport, input);
        transport.stop();

        assertThat(input.received).hasSize(4);
        assertDecoded(codec, input, 1, "bob@example.org", "Mimecast audit_events event");
        assertThat(stored.auditEventsTime()).isNotNull();
        assertThat(stored.dlpTime()).isNull();
        final List<Request> reads = requestsTo("/api/audit/get-audit-events");
        final Headers signed = reads.get(0).headers();
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("mimecast-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        final String data = signed.getFirst("x-mc-date") + ":" + signed.getFirst("x-mc-req-id") + ":/api/audit/get-audit-events:mc-app-key";
        assertThat(signed.getFirst("Authorization")).isEqualTo("MC mc-access:"
                + Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
        assertThat(signed.getFirst("x-mc-app-id")).isEqualTo("mc-app");
        assertThat(reads.get(1).body()).contains("\"pageToken\":\"p2\"");
        assertThat(reads.get(2).body()).contains("\"startDateTime\":\"" + stored.auditEventsTime().toString("yyyy-MM-dd'T'HH:mm:ssZ") + "\"");
    }

    @Test
    void mimecastPollThatTheApiRefusesKeepsTheStoredTime() throws Exception {
        final String secretKey = Base64.getEncoder().encodeToString("mimecast-secret".getBytes(StandardCharsets.UTF_8));
        final Configuration config = new Configuration(Map.of("base_url", apiUrl().replaceAll("/$", ""), "access_key", "mc-access",
                "secret_key", secretKey, "app_id", "mc-app", "app_key", "mc-app-key", "enable_retries", false, "log_types", "rejection"));
        final MimecastTransport transport = host.getInstance(MimecastTransport.Factory.class).create(config);
        final CollectingInput input = input(config, host.getInstance(MimecastCodec.Factory.class).create(config));

        transport.pollOnce(input);
        transport.stop();

        assertThat(requestsTo("/api/gateway/get-rejections")).hasSize(1);
        assertThat(transport.loadCheckpoint(input.getId()).rejectionTime()).isNull();
    }

    @Test
    void genericS3PollReadsTheLinesOfTheObjectsModifiedSinceItsPosition() throws Exception {
        final Configuration config = new Configuration(Map.of("s3_endpoint", apiUrl(), "aws_region", "us-east-1",
                "aws_access_key", "s3-access", "aws_secret_key", "s3-secret", "s3_bucket", "s3-bucket", "s3_prefix", "logs/"));
        final GenericS3Transport transport = host.getInstance(GenericS3Transport.Factory.class).create(config);
        final GenericS3Codec codec = host.getInstance(GenericS3Codec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        runUntil(transport, input, () -> input.received.size() >= 2, 0);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "web-1", "GET /index.html");
        assertThat(codec.decode(input.received.get(1)).getMessage()).isEqualTo("plain line");
        assertThat(requestsTo("/s3-bucket").getFirst().query()).contains("prefix=logs/");
        assertThat(requestsTo("/s3-bucket/logs/old.log")).isEmpty();
        assertThat(requestsTo("/s3-bucket/logs/new.log.gz").getFirst().headers().getFirst("Authorization")).contains("Credential=s3-access/");
    }

    @Test
    void symantecSesPollsIncidentsFromTheStoredTimeAndReadsTheEventStream() throws Exception {
        final Configuration config = new Configuration(Map.of("api_base_url", apiUrl() + "ses", "oauth_token", "ses-oauth", "stream_id", "stream-1"));
        final SymantecSESTransport transport = host.getInstance(SymantecSESTransport.Factory.class).create(config);
        final SymantecSESCodec codec = host.getInstance(SymantecSESCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);
        final InputStatusService statusService = host.getInstance(InputStatusService.class);
        final DateTime last = DateTime.parse("2024-05-01T10:00:00.000Z");
        statusService.save(InputStatusRecord.builder().inputId(input.getId())
                .inputStateData(SymantecSESOffset.builder().incidentsTime(last).build()).build());

        runUntil(transport, input, () -> input.received.size() >= 4 && requestsTo("/ses/v1/incidents").size() >= 2, 200);

        assertThat(input.received.stream().map(raw -> codec.decode(raw).getMessage()))
                .containsExactlyInAnyOrder("Symantec SES incident: Ransomware", "Symantec SES incident: Second",
                        "Symantec SES 8031: File detected", "Symantec SES 8032: ");
        final List<Request> queries = requestsTo("/ses/v1/incidents");
        assertThat(queries.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer ses-token");
        assertThat(queries.get(0).body()).contains("\"start_date\":\"2024-05-01T10:00:00.000Z\"");
        assertThat(queries.get(1).body()).contains("\"next\":\"n2\"");
        final DateTime stored = ((SymantecSESOffset) statusService.get(input.getId()).orElseThrow().inputStateData()).incidentsTime();
        assertThat(queries.get(0).body()).contains("\"end_date\":\"" + ISODateTimeFormat.dateTime().withZoneUTC().print(stored) + "\"");
        assertThat(requestsTo("/ses/v1/oauth2/tokens").getFirst().headers().getFirst("Authorization")).isEqualTo("Basic ses-oauth");
    }

    @Test
    void crowdStrikeReadsEachFeedFromItsStoredOffsetAndStoresTheLastOffsetRead() throws Exception {
        final Configuration config = new Configuration(Map.of("api_base_url", apiUrl() + "cs/", "client_id", "cs-id",
                "client_secret", host.getInstance(EncryptedValueService.class).encrypt("cs-secret")));
        final CrowdStrikeTransport transport = host.getInstance(CrowdStrikeTransport.Factory.class).create(config);
        final CrowdStrikeCodec codec = host.getInstance(CrowdStrikeCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);
        final InputStatusService statusService = host.getInstance(InputStatusService.class);
        final String feed = apiUrl() + "cs/stream";
        statusService.save(InputStatusRecord.builder().inputId(input.getId()).inputStateData(CrowdStrikeResourceCheckpoints.builder()
                .appId("cs-app").datafeedResourceOffsets(Map.of(feed, 41L)).build()).build());

        runUntil(transport, input, () -> input.received.size() >= 2, 0);

        assertThat(input.received.subList(0, 2).stream().map(raw -> codec.decode(raw).getMessage()))
                .containsExactly("CrowdStrike DetectionSummaryEvent: Credential theft", "CrowdStrike AuthActivityAuditEvent: userAuthenticate");
        assertThat(codec.decode(input.received.get(0)).getSource()).isEqualTo("pc-8");
        assertThat(requestsTo("/cs/oauth2/token").getFirst().body()).contains("client_id=cs-id").contains("client_secret=cs-secret");
        assertThat(requestsTo("/cs/sensors/entities/datafeed/v2/").getFirst().query()).isEqualTo("appId=cs-app");
        final Request read = requestsTo("/cs/stream").getFirst();
        assertThat(read.query()).isEqualTo("offset=41");
        assertThat(read.headers().getFirst("Authorization")).isEqualTo("Token stream-token");
        final CrowdStrikeResourceCheckpoints stored = (CrowdStrikeResourceCheckpoints) statusService.get(input.getId()).orElseThrow().inputStateData();
        assertThat(stored.appId()).isEqualTo("cs-app");
        assertThat(stored.datafeedResourceOffsets()).containsExactly(Map.entry(feed, 43L));
    }

    @Test
    void googleWorkspacePollReadsEachPageWithTheDelegatedTokenAndResumesFromTheStoredTime() throws Exception {
        final Configuration config = new Configuration(Map.of("api_root_url", apiUrl() + "gw/", "admin_user", "admin@example.org",
                "log_types", "login", "service_account_key", serviceAccountKey("gw-project")));
        final GoogleWorkspaceV2Transport transport = host.getInstance(GoogleWorkspaceV2Transport.Factory.class).create(config);
        final GoogleWorkspaceV2Codec codec = host.getInstance(GoogleWorkspaceV2Codec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final GoogleWorkspaceV2Checkpoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(4);
        assertDecoded(codec, input, 1, "bob@example.org", "Google Workspace login: logout");
        assertThat(requestsTo("/google/token").getFirst().body()).contains("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer");
        final List<Request> reads = requestsTo("/gw/admin/reports/v1/activity/users/all/applications/login");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer gw-token");
        assertThat(reads.get(1).query()).contains("pageToken=g2");
        assertThat(reads.get(2).query()).contains("startTime=" + stored.loginTime());
        assertThat(stored.driveTime()).isNull();
    }

    @Test
    void mimecastV2PollReadsEachPageWithItsTokenAtTheHostOfTheSetting() throws Exception {
        final Configuration config = new Configuration(Map.of("client_id", "mc2-id", "client_secret", "mc2-secret",
                "enable_retries", false, "log_types", "dlp"));
        final MimecastV2Transport transport = host.getInstance(MimecastV2Transport.Factory.class).create(config);
        final MimecastV2Codec codec = host.getInstance(MimecastV2Codec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final MimecastV2Offset stored = pollTwice(transport, input);
        transport.stop();

        assertThat(input.received).hasSize(4);
        assertDecoded(codec, input, 1, "bob@example.org", "Mimecast dlp event");
        assertThat(stored.dlpTime()).isNotNull();
        assertThat(requestsTo("/oauth/token").getFirst().body()).contains("client_id=mc2-id").contains("grant_type=client_credentials");
        final List<Request> reads = requestsTo("/api/dlp/get-logs");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer mc2-token");
        assertThat(reads.get(1).body()).contains("\"pageToken\":\"d2\"");
        assertThat(reads.get(2).body()).contains("\"from\":\"" + stored.dlpTime().toString("yyyy-MM-dd'T'HH:mm:ssZ") + "\"");
    }

    @Test
    void mimecastV2PollThatFailsOnALaterLogTypeKeepsTheTimeOfTheTypeItRead() throws Exception {
        // The replacement serves no search logs: that type's read fails after the archive search logs were read.
        final Configuration config = new Configuration(Map.of("client_id", "mc2-id", "client_secret", "mc2-secret",
                "enable_retries", false, "log_types", "archive_search,search"));
        final MimecastV2Transport transport = host.getInstance(MimecastV2Transport.Factory.class).create(config);
        final CollectingInput input = input(config, host.getInstance(MimecastV2Codec.Factory.class).create(config));

        transport.pollOnce(input);
        transport.stop();

        assertThat(input.received).hasSize(1);
        assertThat(transport.loadCheckpoint(input.getId()).archiveSearchTime()).isNotNull();
        assertThat(transport.loadCheckpoint(input.getId()).searchTime()).isNull();
    }

    @Test
    void defenderPollSignsInAtTheLoginHostOfTheSettingAndResumesJustAfterTheNewestAlert() throws Exception {
        final Configuration config = new Configuration(Map.of("tenant_id", "def-tenant", "client_id", "def-id",
                "client_secret", "def-secret", "deployment_type", "GLOBAL", "enable_retries", false));
        final DefenderTransport transport = trustingReplacements(() -> host.getInstance(DefenderTransport.Factory.class).create(config));
        final DefenderCodec codec = host.getInstance(DefenderCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final DefenderCheckpoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "pc-9", "Defender alert: Suspicious PowerShell [High]");
        assertThat(stored.alertsTime().getMillis()).isEqualTo(DateTime.parse("2024-05-01T10:00:00.001Z").getMillis());
        final List<Request> reads = requestsTo("/defender/api/alerts");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer def-token");
        assertThat(reads.get(1).query()).contains("$filter=alertCreationTime+ge+" + stored.alertsTime()).contains("$expand=evidence");
        assertThat(requestsTo("/def-tenant/oauth2/v2.0/token").getFirst().body()).contains("client_id=def-id")
                .contains("client_secret=def-secret").contains("https%3A%2F%2Fapi.securitycenter.microsoft.com%2F.default");
    }

    @Test
    void graphPollSignsInAtTheLoginUrlOfTheInputAndFollowsTheNextLinkFromTheStoredTime() throws Exception {
        final Configuration config = new Configuration(Map.of("tenant_id", "graph-tenant", "client_id", "graph-id", "client_secret", "graph-secret",
                "graph_url", apiUrl() + "graph", "login_url", loginUrl(), "log_types", "sign_ins"));
        final GraphTransport transport = trustingReplacements(() -> host.getInstance(GraphTransport.Factory.class).create(config));
        final GraphCodec codec = host.getInstance(GraphCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final GraphCheckpoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(4);
        assertDecoded(codec, input, 1, "bob@example.org", "Microsoft Graph sign_ins: Mail");
        assertThat(stored.directoryAuditsTime()).isNull();
        assertThat(requestsTo("/graph-tenant/oauth2/v2.0/token").getFirst().body()).contains("client_id=graph-id")
                .contains("client_secret=graph-secret").contains(URLEncoder.encode(apiUrl() + "graph/.default", StandardCharsets.UTF_8));
        final List<Request> reads = requestsTo("/graph/v1.0/auditLogs/signIns");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer graph-token");
        assertThat(reads.get(1).query()).isEqualTo("$skiptoken=s2");
        assertThat(reads.get(2).query()).contains("createdDateTime ge " + ISODateTimeFormat.dateTimeNoMillis().withZoneUTC().print(stored.signInsTime()));
    }

    @Test
    void office365PollStartsTheSubscriptionOnceAndReadsEachContentBlobFromTheStoredTime() throws Exception {
        final Configuration config = new Configuration(Map.of("tenant_id", "o365-tenant", "client_id", "o365-id", "client_secret", "o365-secret",
                "api_base_url", apiUrl() + "o365", "login_url", loginUrl(), "log_types", "Audit.General"));
        final Office365Transport transport = trustingReplacements(() -> host.getInstance(Office365Transport.Factory.class).create(config));
        final Office365Codec codec = host.getInstance(Office365Codec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final O365Checkpoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        final Message message = codec.decode(input.received.get(0));
        assertThat(message.getSource()).isEqualTo("org-1");
        assertThat(message.getField("vendor_event_description")).isEqualTo("Office 365 log event: Exchange: [ann@example.org] : [] Send Succeeded");
        assertThat(requestsTo("/o365-tenant/oauth2/v2.0/token").getFirst().body())
                .contains(URLEncoder.encode(apiUrl() + "o365/.default", StandardCharsets.UTF_8));
        assertThat(requestsTo("/o365/api/v1.0/o365-tenant/activity/feed/subscriptions/start")).singleElement()
                .extracting(Request::query).isEqualTo("contentType=Audit.General");
        final List<Request> reads = requestsTo("/o365/api/v1.0/o365-tenant/activity/feed/subscriptions/content");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer o365-token");
        assertThat(reads.get(1).query()).contains("startTime=" + ISODateTimeFormat.dateHourMinuteSecond().withZoneUTC().print(stored.generalTime()));
        assertThat(stored.exchangeTime()).isNull();
    }

    @Test
    void office365AndGraphCredentialChecksTellTheStatusOfTheHostButNotItsReply() throws Exception {
        // the replacement API answers a path it does not serve with 404 and a page of its own
        trustingReplacements(() -> assertThatThrownBy(() -> host.getInstance(O365ClientFactory.class)
                .checkCredentials(apiUrl() + "elsewhere", loginUrl(), "check-tenant", "check-id", "check-secret"))
                .isInstanceOf(BadRequestException.class).hasMessage("Could not start the Audit.General subscription: 404 Not Found"));
        trustingReplacements(() -> assertThatThrownBy(() -> host.getInstance(GraphClientFactory.class)
                .checkCredentials(apiUrl() + "graph", loginUrl(), "refused-tenant", "graph-id", "wrong-secret"))
                .isInstanceOf(BadRequestException.class).hasMessage("Could not get a Microsoft Graph token: status 401"));
    }

    @Test
    void googleWorkspaceV1PollSignsWithTheP12KeyForTheAdminAtTheTokenServerOfTheSetting() throws Exception {
        final Path p12 = dataDir.resolve("workspace.p12");
        newKeyPair(p12, "privatekey", "notasecret", "CN=reader");
        final Configuration config = new Configuration(Map.of("account_id", "reader@gw-project.iam.gserviceaccount.com",
                "account_user", "admin@example.org", "client_id", "gw1-client", "log_types", "login", "service_account_key",
                host.getInstance(EncryptedValueService.class).encrypt(Base64.getEncoder().encodeToString(Files.readAllBytes(p12)))));
        final WorkspaceTransport transport = host.getInstance(WorkspaceTransport.Factory.class).create(config);
        final WorkspaceCodec codec = host.getInstance(WorkspaceCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final WorkspaceCheckpoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "C1", "Google Workspace Log Event : [login_success login] ");
        final String assertion = requestsTo("/google-p12/token").getFirst().body().replaceAll(".*assertion=([^&]*).*", "$1");
        assertThat(new String(Base64.getUrlDecoder().decode(assertion.split("\\.")[1]), StandardCharsets.UTF_8))
                .contains("\"iss\":\"reader@gw-project.iam.gserviceaccount.com\"").contains("\"sub\":\"admin@example.org\"")
                .contains("admin.reports.audit.readonly");
        final List<Request> reads = requestsTo("/gw1/admin/reports/v1/activity/users/all/applications/login");
        assertThat(reads.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer gw1-token");
        assertThat(reads.get(1).query()).contains("startTime=" + stored.loginTime());
        assertThat(stored.driveTime()).isNull();
    }

    @Test
    void googleWorkspaceV1PollReadsEveryPageOfTheWindow() throws Exception {
        final Path p12 = dataDir.resolve("workspace-drive.p12");
        newKeyPair(p12, "privatekey", "notasecret", "CN=reader");
        final Configuration config = new Configuration(Map.of("account_id", "reader@gw-project.iam.gserviceaccount.com",
                "account_user", "admin@example.org", "client_id", "gw1-client", "log_types", "drive", "service_account_key",
                host.getInstance(EncryptedValueService.class).encrypt(Base64.getEncoder().encodeToString(Files.readAllBytes(p12)))));
        final WorkspaceTransport transport = host.getInstance(WorkspaceTransport.Factory.class).create(config);
        final CollectingInput input = input(config, host.getInstance(WorkspaceCodec.Factory.class).create(config));

        transport.pollOnce(input);

        assertThat(input.received).hasSize(2);
        assertThat(requestsTo("/gw1/admin/reports/v1/activity/users/all/applications/drive").get(1).query()).contains("pageToken=w2");
    }

    @Test
    void gcpFirewallEventWithoutPortInfoIsDecoded() {
        final GCPCodec codec = host.getInstance(GCPCodec.Factory.class).create(new Configuration(Map.of()));
        final RawMessage raw = new RawMessage(("{\"logName\":\"projects/gcp-project/logs/compute.googleapis.com%2Ffirewall\","
                + "\"timestamp\":\"2024-05-01T10:00:00Z\",\"jsonPayload\":{\"connection\":{\"src_ip\":\"10.0.0.1\",\"src_port\":5000,"
                + "\"dest_ip\":\"10.0.0.2\",\"dest_port\":443},\"rule_details\":{\"action\":\"DENY\",\"direction\":\"INGRESS\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        raw.addSourceNode("gcp-input", (String) null);

        assertThat(codec.decode(raw).getMessage())
                .isEqualTo("Google cloud log event: Firewall: [10.0.0.1:5000 -> 10.0.0.2:443]  (Outcome:DENY Direction:INGRESS)");
    }

    @Test
    void gcpPollQueriesTheTablesOfItsLogTypeAtTheBigQueryHostOfTheSettingAndDeletesTheOldOnes() throws Exception {
        final Configuration config = new Configuration(Map.of("project_id", "gcp-project", "service_account_key", serviceAccountKey("gcp-project"),
                "log_types", "activity", "delete_read_tables", true));
        final GCPTransport transport = host.getInstance(GCPTransport.Factory.class).create(config);
        final GCPCodec codec = host.getInstance(GCPCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final GCPCheckPoints stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "gcp-project", "Google cloud log event: Audit: compute.googleapis.com - instances.insert by ann@example.org ");
        final List<Request> queries = requestsTo("/bq/bigquery/v2/projects/gcp-project/queries");
        assertThat(queries.get(0).headers().getFirst("Authorization")).isEqualTo("Bearer gw-token");
        assertThat(queries.get(1).body()).contains("FROM gcp-project.gcpgraylogdataset.cloudaudit_googleapis_com_activity_20240501 AS t")
                .contains("timestamp >= '" + stored.auditActivityTime().toInstant() + "'");
        assertThat(requestsTo("/bq/bigquery/v2/projects/gcp-project/datasets/gcpgraylogdataset/tables/cloudaudit_googleapis_com_activity_20240501"))
                .hasSize(2).allSatisfy(request -> assertThat(request.body()).isEmpty());
        assertThat(requestsTo("/bq/bigquery/v2/projects/gcp-project/datasets/gcpgraylogdataset/tables/daily_")).isEmpty();
        assertThat(stored.vpcTime()).isNull();
    }

    @Test
    void gmailPollQueriesEachExportTableButTheTemplateFromTheStoredTime() throws Exception {
        final Configuration config = new Configuration(Map.of("project_id", "gmail-project", "service_account_key", serviceAccountKey("gmail-project")));
        final GmailTransport transport = host.getInstance(GmailTransport.Factory.class).create(config);
        final GmailCodec codec = host.getInstance(GmailCodec.Factory.class).create(config);
        final CollectingInput input = input(config, codec);

        final GmailCheckpoint stored = pollTwice(transport, input);

        assertThat(input.received).hasSize(2);
        assertDecoded(codec, input, 0, "ann@example.org", "Google Mail: Quarterly report");
        final List<Request> queries = requestsTo("/bq/bigquery/v2/projects/gmail-project/queries");
        assertThat(queries).hasSize(2).allSatisfy(query -> assertThat(query.body()).contains("FROM gmail-project.gmail_dataset.daily_20240501 AS t"));
        assertThat(queries.get(1).body()).contains("event_info.timestamp_usec >= " + stored.gmailTime().getMillis() * 1000);
        assertThat(requests.stream().filter(request -> request.path().contains("gmail-project/datasets/gmail_dataset/tables/"))).isEmpty();
    }

    @Test
    void f5PollReadsEachLogTypeOverTlsWithItsTokenFromTheStoredTime() throws Exception {
        // The BIG-IP API is HTTPS only: the replacement serves the throwaway self-signed certificate,
        // which the input takes with its "disable TLS check" setting.
        final HttpsServer f5 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        f5.setHttpsConfigurator(new HttpsConfigurator(tls));
        f5.createContext("/mgmt/shared/authn/login", exchange -> reply(exchange, "{\"token\":{\"token\":\"f5-token\",\"timeout\":1200}}"));
        f5.createContext("/mgmt/tm/sys/log/ltm/stats", exchange -> reply(exchange, "{\"apiRawValues\":{\"apiAnonymous\":\""
                + "\\nSys::Log\\nltm 2024-05-01T10:00:00Z warning bigip1 tmm[1234]: Pool /Common/web member down\\n"
                + "ltm 2024-05-01T10:01:00Z info bigip1 tmm[1234]: Pool /Common/web member up\"}}"));
        f5.start();
        try {
            final Configuration config = new Configuration(Map.of("management_ip", "127.0.0.1:" + f5.getAddress().getPort(),
                    "user_name", "f5-user", "password", "f5-password", "content_types", "ltm", "enable_retries", false, "disable_tls_check", true));
            final F5Transport transport = host.getInstance(F5Transport.Factory.class).create(config);
            final F5Codec codec = host.getInstance(F5Codec.Factory.class).create(config);
            final CollectingInput input = input(config, codec);

            final F5Offset stored = pollTwice(transport, input);

            assertThat(input.received).hasSize(4);
            final Message message = codec.decode(input.received.get(0));
            assertThat(message.getSource()).isEqualTo("tmm[1234]");
            assertThat(message.getField("HOST_NAME")).isEqualTo("bigip1");
            assertThat(message.getField("event_action")).isEqualTo(" Pool /Common/web member down");
            assertThat(requestsTo("/mgmt/shared/authn/login").getFirst().body()).contains("\"username\":\"f5-user\"").contains("\"loginProviderName\":\"tmos\"");
            final List<Request> reads = requestsTo("/mgmt/tm/sys/log/ltm/stats");
            assertThat(reads.get(0).headers().getFirst("X-F5-Auth-Token")).isEqualTo("f5-token");
            assertThat(reads.get(1).query()).startsWith("options=range," + stored.ltmTime().withZone(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss'Z'") + "--")
                    .endsWith(",lines,1000");
            assertThat(stored.gtmTime()).isNull();
        } finally {
            f5.stop(0);
        }
    }

    @Test
    void f5PollReadsOnAfterAFullPageThatHoldsABootMarker() throws Exception {
        final HttpsServer f5 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        f5.setHttpsConfigurator(new HttpsConfigurator(tls));
        f5.createContext("/mgmt/shared/authn/login", exchange -> reply(exchange, "{\"token\":{\"token\":\"f5-token\",\"timeout\":1200}}"));
        // A full page of 1000 lines, one of them a boot marker; the next page starts after its last line.
        final String full = "gtm  boot_marker\\n" + "gtm 2024-05-01T10:00:00Z info bigip1 gtmd[1]: up\\n".repeat(999);
        f5.createContext("/mgmt/tm/sys/log/gtm/stats", exchange -> reply(exchange, "{\"apiRawValues\":{\"apiAnonymous\":\"\\nSys::Log\\n"
                + (exchange.getRequestURI().getQuery().contains("range,2024-05-01T10:00:01Z") ? "gtm 2024-05-01T10:00:02Z info bigip1 gtmd[1]: last" : full) + "\"}}"));
        f5.start();
        try {
            final Configuration config = new Configuration(Map.of("management_ip", "127.0.0.1:" + f5.getAddress().getPort(),
                    "user_name", "f5-user", "password", "f5-password", "content_types", "gtm", "enable_retries", false, "disable_tls_check", true));
            final CollectingInput input = input(config, host.getInstance(F5Codec.Factory.class).create(config));

            host.getInstance(F5Transport.Factory.class).create(config).pollOnce(input);

            assertThat(input.received).hasSize(1000);
        } finally {
            f5.stop(0);
        }
    }

    @Test
    void securityLakeReadsTheParquetObjectOfEachQueuedNoticeAndDeletesTheNotice() throws Exception {
        final Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"ocsf\",\"fields\":["
                + "{\"name\":\"class_name\",\"type\":\"string\"},{\"name\":\"activity_name\",\"type\":\"string\"},"
                + "{\"name\":\"metadata\",\"type\":{\"type\":\"record\",\"name\":\"meta\",\"fields\":[{\"name\":\"product\",\"type\":"
                + "{\"type\":\"record\",\"name\":\"product\",\"fields\":[{\"name\":\"name\",\"type\":\"string\"}]}}]}}]}");
        final InMemoryOutputFile parquet = new InMemoryOutputFile();
        try (ParquetWriter<GenericRecord> writer = AvroParquetWriter.<GenericRecord>builder(parquet).withSchema(schema).build()) {
            final GenericRecord product = new GenericData.Record(schema.getField("metadata").schema().getField("product").schema());
            product.put("name", "CloudTrail");
            final GenericRecord metadata = new GenericData.Record(schema.getField("metadata").schema());
            metadata.put("product", product);
            final GenericRecord record = new GenericData.Record(schema);
            record.put("class_name", "Authentication");
            record.put("activity_name", "Logon");
            record.put("metadata", metadata);
            writer.write(record);
        }
        final String notice = "{\"detail\":{\"bucket\":{\"name\":\"lake-bucket\"},\"object\":{\"key\":\"ext/cloudtrail/part-1.parquet\"}}}";
        final String queued = "{\"Messages\":[{\"MessageId\":\"m1\",\"ReceiptHandle\":\"receipt-1\",\"MD5OfBody\":\"" + md5Hex(notice)
                + "\",\"Body\":" + new ObjectMapper().writeValueAsString(notice) + "}]}";
        final HttpServer aws = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        aws.createContext("/", exchange -> {
            final String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
            if (target.endsWith("ReceiveMessage")) {
                final boolean first = requests.stream().noneMatch(r -> String.valueOf(r.headers().getFirst("X-Amz-Target")).endsWith("ReceiveMessage"));
                reply(exchange, "application/x-amz-json-1.0", (first ? queued : "{\"Messages\":[]}").getBytes(StandardCharsets.UTF_8));
            } else if (target.endsWith("DeleteMessage")) {
                reply(exchange, "application/x-amz-json-1.0", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, "application/octet-stream", parquet.bytes.toByteArray());
            }
        });
        aws.start();
        try {
            final Configuration config = new Configuration(Map.of("aws_endpoint", "http://127.0.0.1:" + aws.getAddress().getPort(),
                    "aws_region", "us-east-1", "aws_access_key", "lake-access", "aws_secret_key", "lake-secret",
                    "sqs_queue_url", "http://127.0.0.1:" + aws.getAddress().getPort() + "/123456789012/lake-queue"));
            final SecurityLakeTransport transport = host.getInstance(SecurityLakeTransport.Factory.class).create(config);
            final SecurityLakeCodec codec = host.getInstance(SecurityLakeCodec.Factory.class).create(config);
            final CollectingInput input = input(config, codec);

            runUntil(transport, input, () -> requestsTo("/").stream().anyMatch(r -> String.valueOf(r.headers().getFirst("X-Amz-Target")).endsWith("DeleteMessage")), 0);

            assertThat(input.received).hasSize(1);
            assertDecoded(codec, input, 0, "CloudTrail", "Security Lake Authentication: Logon");
            assertThat(requestsTo("/lake-bucket/ext/cloudtrail/part-1.parquet")).hasSize(1);
            assertThat(requestsTo("/").stream().filter(r -> String.valueOf(r.headers().getFirst("X-Amz-Target")).endsWith("DeleteMessage")).toList())
                    .singleElement().extracting(Request::body).asString().contains("\"ReceiptHandle\":\"receipt-1\"");
        } finally {
            aws.stop(0);
        }
    }

    private static String md5Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A Parquet file written to memory. */
    private static final class InMemoryOutputFile implements OutputFile {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public PositionOutputStream create(long blockSizeHint) {
            return new PositionOutputStream() {
                @Override
                public long getPos() {
                    return bytes.size();
                }

                @Override
                public void write(int b) {
                    bytes.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    bytes.write(b, off, len);
                }
            };
        }

        @Override
        public PositionOutputStream createOrOverwrite(long blockSizeHint) {
            return create(blockSizeHint);
        }

        @Override
        public boolean supportsBlockSize() {
            return false;
        }

        @Override
        public long defaultBlockSize() {
            return 0;
        }
    }
}
