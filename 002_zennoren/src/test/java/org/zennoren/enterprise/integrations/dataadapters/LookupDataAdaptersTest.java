/*
 * Registers the four lookup data adapters the way the enterprise module does and plays their
 * remote sources from one local HTTP server: a zipped ThreatFox feed, a URLhaus CSV feed and the
 * GreyNoise IP API. Three atomic references let each test set what the server answers and read
 * what it saw, so the server's handler thread and the test thread share them. Adapters are always
 * built through the injected factory map keyed by type name; each test then calls refresh or doGet
 * directly and checks results, purge counts and errors. The LDAP test instead uses an in-memory
 * directory and calls the static entry parser.
 */
package org.zennoren.enterprise.integrations.dataadapters;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.lookup.LookupCachePurge;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.lookup.LookupResult;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.dataadapters.abusech.threatfox.ThreatFoxDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.FeedType;
import org.zennoren.enterprise.integrations.dataadapters.abusech.urlhaus.URLhausDataAdapter;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloader;
import org.zennoren.enterprise.integrations.dataadapters.abusech.util.AbuseChDataDownloaderFactory;
import org.zennoren.enterprise.integrations.dataadapters.greynoise.GreyNoiseFullIPDataAdapter;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The lookup data adapters as the host joins them; the feeds and the GreyNoise API are played on 127.0.0.1. */
class LookupDataAdaptersTest {
    @TempDir
    static Path dataDir;

    private static HttpServer remote;
    private static HostInjector host;
    /**
     * The bytes served as the ThreatFox feed; null stands for "unchanged since last time".
     */
    private static final AtomicReference<byte[]> threatFoxFeed = new AtomicReference<>();
    /**
     * The last "key" header GreyNoise received, so a test can see the token sent after decryption.
     */
    private static final AtomicReference<String> greyNoiseKey = new AtomicReference<>();
    /**
     * Counts URLhaus feed requests.
     */
    private static final AtomicInteger urlhausDownloads = new AtomicInteger();

    /** Registers the adapters as EnterpriseIntegrationsModule does. */
    static class DataAdaptersModule extends PluginModule {
        @Override
        protected void configure() {
            installLookupDataAdapter("LDAP", LDAPDataAdapter.class, LDAPDataAdapter.Factory.class, LDAPDataAdapter.Config.class);
            installLookupDataAdapter("GreyNoise Lookup [Enterprise]", GreyNoiseFullIPDataAdapter.class,
                    GreyNoiseFullIPDataAdapter.Factory.class, GreyNoiseFullIPDataAdapter.Config.class);
            installLookupDataAdapter("urlhaus", URLhausDataAdapter.class, URLhausDataAdapter.Factory.class, URLhausDataAdapter.Config.class);
            installLookupDataAdapter("threatfox", ThreatFoxDataAdapter.class, ThreatFoxDataAdapter.Factory.class, ThreatFoxDataAdapter.Config.class);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        remote.createContext("/export/csv/full/", exchange -> {
            final byte[] body = threatFoxFeed.get();
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2025 00:00:00 GMT");
            // A conditional request for a null feed gets 304 with no body (length -1), which the
            // adapter is expected to take as "feed unchanged".
            if (exchange.getRequestHeaders().containsKey("If-Modified-Since") && body == null) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        remote.createContext("/downloads/csv_online/", exchange -> {
            urlhausDownloads.incrementAndGet();
            // A comment line, then one row whose URL has mixed case, so case-insensitive lookup
            // can be checked.
            final byte[] body = ("# URLhaus\n"
                    + "\"1\",\"" + feedTime(1) + "\",\"http://Bad.example/x.exe\",\"online\",\"malware_download\",\"exe,elf\",\"https://urlhaus.abuse.ch/url/1/\",\"r\"\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        remote.createContext("/v3/ip/", exchange -> {
            greyNoiseKey.set(exchange.getRequestHeaders().getFirst("key"));
            final boolean known = exchange.getRequestURI().getPath().endsWith("/8.8.8.8");
            final int status = "bad-token".equals(greyNoiseKey.get()) ? 401 : known ? 200 : 404;
            final byte[] body = ("{\"ip\":\"8.8.8.8\",\"internet_scanner_intelligence\":{\"found\":true,\"classification\":\"benign\",\"unknown\":1},"
                    + "\"business_service_intelligence\":{\"found\":true,\"name\":\"Google\"}}").getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body, which is the case for 401 and 404.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        remote.start();
        final String remoteUrl = "http://127.0.0.1:" + remote.getAddress().getPort();
        // Both base URLs point the adapters at the local server instead of the public feeds and
        // API.
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789",
                "abusech_feed_base_url", remoteUrl, "greynoise_api_url", remoteUrl)),
                List.of(new LicensePluginModule(), new DataAdaptersModule()));
        host.start();
    }

    @AfterAll
    static void stop() {
        host.close();
        remote.stop(0);
    }

    private static String feedTime(int daysAgo) {
        // Formats a time N days before now in UTC, so feed rows are fresh or old relative to the
        // run. For example, 2 days gives a recent row and 200 days gives one old enough to be
        // skipped.
        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(Tools.nowUTC().minusDays(daysAgo));
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, LookupDataAdapter.Factory> factories() {
        // Reads the type-to-factory map the adapter registrations fill in.
        return host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {}));
    }

    @SuppressWarnings("rawtypes")
    private static LookupDataAdapter create(String type, org.graylog2.plugin.lookup.LookupDataAdapterConfiguration config) {
        final LookupDataAdapter.Factory factory = factories().get(type);
        // Each adapter gets a fresh ObjectId hex string as its id.
        return factory.create(new org.bson.types.ObjectId().toHexString(), type, config);
    }

    @Test
    void everyAdapterTypeIsRegisteredAndRefusesToStartWithoutALicense() {
        // Exactly these four types, and no other, are registered.
        assertThat(factories()).containsOnlyKeys("LDAP", "GreyNoise Lookup [Enterprise]", "urlhaus", "threatfox");
        factories().forEach((type, factory) -> {
            // Built from each descriptor's default configuration; the test expects every start to
            // fail for want of a licence.
            final LookupDataAdapter adapter = create(type, factory.getDescriptor().defaultConfiguration());

            assertThatThrownBy(adapter::start).as(type).isInstanceOf(IllegalStateException.class).hasMessageContaining("license");
            // An adapter that never started reports an error on lookup instead of a value.
            assertThat(adapter.get("key").hasError()).as(type).isTrue();
        });
    }

    @Test
    void threatFoxLooksUpTheIocsOfItsZippedFeedAndSkipsOldOnesUnlessAsked() throws Exception {
        // Row 1 is 2 days old and row 2 is 200 days old; only the first should be loaded.
        threatFoxFeed.set(zip("# ThreatFox\n"
                + "\"" + feedTime(2) + "\",\"1\",\"1.2.3.4:80\",\"ip:port\",\"botnet_cc\",\"win.cobalt_strike\",\"None\",\"Cobalt Strike\",\"\",\"100\",\"None\",\"c2,cs\",\"0\",\"someone\"\n"
                + "\"" + feedTime(200) + "\",\"2\",\"Old.Example\",\"domain\",\"payload_delivery\",\"win.emotet\",\"None\",\"Emotet\",\"\",\"50\",\"None\",\"old\",\"1\",\"other\"\n"));
        final ThreatFoxDataAdapter adapter = (ThreatFoxDataAdapter) create("threatfox", ThreatFoxDataAdapter.Config.builder()
                .type("threatfox").refreshInterval(3600).caseInsensitiveLookup(true).build());
        final AtomicInteger purges = new AtomicInteger();

        // The first refresh downloads the feed and purges the caches once.
        adapter.refresh(purgeCounting(purges));

        assertThat(adapter.getError()).isEmpty();
        final LookupResult found = adapter.doGet("1.2.3.4:80");
        // The single value joins the malware, threat type and IOC type columns with " | ".
        assertThat(found.singleValue()).isEqualTo("win.cobalt_strike | botnet_cc | ip:port");
        assertThat(found.multiValue()).containsEntry("malware_printable", "Cobalt Strike").containsEntry("confidence_level", 100);
        // Looked up in lower case; it is still empty because that row is too old.
        assertThat(adapter.doGet("old.example").isEmpty()).isTrue();
        assertThat(purges).hasValue(1);

        // unchanged feed: nothing is downloaded, the caches stay
        threatFoxFeed.set(null);
        // This time the server answers 304, so there is no second purge and the loaded data stays.
        adapter.refresh(purgeCounting(purges));
        assertThat(purges).hasValue(1);
        assertThat(adapter.doGet("1.2.3.4:80").isEmpty()).isFalse();
    }

    @Test
    void aFeedDownloadThatCannotConnectLeavesNoTemporaryFile() throws Exception {
        final int closedPort;
        // Binding to port 0 and closing the socket right away leaves a free port that refuses
        // connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final AbuseChDataDownloader downloader = new AbuseChDataDownloaderFactory().getDataDownloader("unreachable-feed");

        assertThatThrownBy(() -> downloader.getData("http://127.0.0.1:" + closedPort + "/feed.txt", false)).isInstanceOf(IOException.class);
        // The downloader's temporary files carry the "abusech-" prefix plus the feed name, so none
        // with that prefix may remain after the failure.
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            assertThat(files.map(file -> file.getFileName().toString())).noneMatch(name -> name.startsWith("abusech-unreachable-feed-"));
        }
    }

    @Test
    void urlhausLooksUpUrlsOfItsFeedCaseInsensitivelyWhenAsked() {
        final URLhausDataAdapter adapter = (URLhausDataAdapter) create("urlhaus", URLhausDataAdapter.Config.builder()
                .type("urlhaus").refreshInterval(3600).feedType(FeedType.ONLINE_ONLY).caseInsensitiveLookup(true).build());

        adapter.refresh(purgeCounting(new AtomicInteger()));

        assertThat(adapter.getError()).isEmpty();
        // Confirms the refresh actually fetched from the local feed.
        assertThat(urlhausDownloads).hasPositiveValue();
        // Scheme, host and path differ in case from the feed row, yet still match.
        assertThat(adapter.doGet("HTTP://bad.example/X.EXE").singleValue()).isEqualTo("malware_download");
        assertThat(adapter.doGet("http://good.example/").isEmpty()).isTrue();
    }

    @Test
    void greyNoiseAsksTheApiWithTheTokenAndTellsUnknownKeysFromFailures() {
        final EncryptedValueService encryption = host.getInstance(EncryptedValueService.class);
        // The token is stored encrypted, as a saved configuration would hold it.
        final GreyNoiseFullIPDataAdapter adapter = (GreyNoiseFullIPDataAdapter) create("GreyNoise Lookup [Enterprise]",
                GreyNoiseFullIPDataAdapter.Config.builder().type("GreyNoise Lookup [Enterprise]").apiToken(encryption.encrypt("secret-token")).build());

        final LookupResult known = adapter.doGet("8.8.8.8");
        // The header carries the decrypted plain token.
        assertThat(greyNoiseKey).hasValue("secret-token");
        assertThat(known.singleValue()).isEqualTo("benign");
        assertThat(known.multiValue()).containsKey("business_service_intelligence");
        // A 404 and a malformed address both give an empty result, not an error.
        assertThat(adapter.doGet("10.0.0.1").isEmpty()).isTrue();
        assertThat(adapter.doGet("not-an-ip").isEmpty()).isTrue();

        final GreyNoiseFullIPDataAdapter refused = (GreyNoiseFullIPDataAdapter) create("GreyNoise Lookup [Enterprise]",
                GreyNoiseFullIPDataAdapter.Config.builder().type("GreyNoise Lookup [Enterprise]").apiToken(encryption.encrypt("bad-token")).build());
        // A 401 gives an error, which keeps auth failures apart from unknown keys.
        assertThat(refused.doGet("8.8.8.8").hasError()).isTrue();
    }

    @Test
    void ldapEntriesBecomeTypedValuesOfTheRequestedAttributesOnly() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A null schema turns off schema checks, so the entry can use attributes such as
        // sAMAccountName and badPwdCount.
        config.setSchema(null);
        final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        try (LDAPConnection connection = ldap.getConnection()) {
            ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
            ldap.add("dn: cn=Jane Doe,dc=example,dc=com", "objectClass: person", "cn: Jane Doe", "sAMAccountName: jdoe",
                    "mail: jane@example.com", "mail: jd@example.com", "badPwdCount: 3", "title: Engineer");
            final SearchResultEntry entry = connection.getEntry("cn=Jane Doe,dc=example,dc=com");

            // Requesting an attribute the entry lacks adds nothing, and "title" is left out
            // because it was not requested.
            final LookupResult result = LDAPDataAdapter.parseSearchEntry(entry, Set.of("sAMAccountName", "mail", "badPwdCount", "noSuchAttribute"));

            // One value stays a string, two values become a list, and the numeric badPwdCount
            // becomes the Long 3.
            assertThat(result.multiValue()).containsOnly(Map.entry("sAMAccountName", "jdoe"),
                    Map.entry("mail", List.of("jane@example.com", "jd@example.com")), Map.entry("badPwdCount", 3L));
            assertThat(LDAPDataAdapter.parseSearchEntry(null).isEmpty()).isTrue();
        } finally {
            // Runs in finally so the directory server stops even if an assertion fails; true also
            // closes open connections.
            ldap.shutDown(true);
        }
    }

    private static LookupCachePurge purgeCounting(AtomicInteger purges) {
        // Counts only whole-cache purges; single-key purges are ignored.
        return new LookupCachePurge() {
            @Override
            public void purgeAll() {
                purges.incrementAndGet();
            }

            @Override
            public void purgeKey(Object key) {
            }
        };
    }

    /**
     * Wraps the text as the single entry full.csv; the stream must close before toByteArray so the
     * zip's trailing directory is written.
     */
    private static byte[] zip(String content) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("full.csv"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
