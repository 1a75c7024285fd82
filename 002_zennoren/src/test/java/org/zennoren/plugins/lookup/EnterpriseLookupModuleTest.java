/*
 * Starts and serves one host with the licence, files, lookup and watchlist modules, then exercises
 * the lookup adapters and the watchlist through their services, the event bus, rule functions and
 * HTTP. Most tests create their own adapter and lookup table through table, store entries through
 * the shared entry service, and read them back by building a lookup table by name; events posted
 * on the cluster event bus are expected to reach tables built earlier. No licence is installed, so
 * writes over HTTP answer 402 while the same writes through the services succeed. All tests share
 * the host and its database.
 */
package org.zennoren.plugins.lookup;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.lookup.events.DataAdaptersDeleted;
import org.graylog2.lookup.events.DataAdaptersUpdated;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.lookup.adapters.CIDREntryAdded;
import org.zennoren.plugins.lookup.adapters.CIDREntryDeleted;
import org.zennoren.plugins.lookup.adapters.MongoDBDataAdapter;
import org.zennoren.plugins.lookup.adapters.UploadCSVFileDataAdapter;
import org.zennoren.plugins.lookup.dto.MongoDBDataAdapterEntry;
import org.zennoren.plugins.lookup.service.MongoDBDataAdapterService;
import org.zennoren.plugins.lookup.service.MongoDBOverrideProvider;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.functions.watchlist.WatchlistAdd;
import org.zennoren.plugins.pipelineprocessor.functions.watchlist.WatchlistRemove;
import org.zennoren.plugins.watchlist.EnterpriseWatchlistModule;
import org.zennoren.plugins.watchlist.WatchlistService;
import org.zennoren.plugins.watchlist.WatchlistType;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** The lookup and watchlist modules installed in the host as the program does, with the licence and files modules. */
class EnterpriseLookupModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Both services are fetched once after the host starts and used by every test.
     */
    private static MongoDBDataAdapterService entries;
    private static LookupTableService lookupTables;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new FilesModule(), new EnterpriseLookupModule(), new EnterpriseWatchlistModule()));
        // Started before the services are fetched, and needed for the HTTP calls.
        host.start();
        entries = host.getInstance(MongoDBDataAdapterService.class);
        lookupTables = host.getInstance(LookupTableService.class);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Adds admin basic authentication and a JSON content type to every request, GET or POST.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A stored adapter with a lookup table of the same name. */
    private static String table(String name, LookupDataAdapterConfiguration config) {
        // Saves the adapter first, because the lookup table refers to it by the id the save
        // assigns; adapter and table both take the given name as title and name.
        final DataAdapterDto adapter = host.getInstance(DBDataAdapterService.class).save(new DataAdapterDto(null, name, "", name, config));
        host.getInstance(DBLookupTableService.class).save(new LookupTableDto(null, name, "", name, null, adapter.id()));
        return adapter.id();
    }

    private static MongoDBDataAdapter.Config mongoConfig(boolean cidr) {
        // The cidr flag decides whether keys are matched as subnets or compared as they stand.
        return MongoDBDataAdapter.Config.builder().type(MongoDBDataAdapter.NAME).cidrLookup(cidr).build();
    }

    private static MongoDBDataAdapterEntry entry(String adapterId, String key, String... values) {
        // An entry for one adapter, with the values kept in the given order.
        return MongoDBDataAdapterEntry.builder().dataAdapterId(adapterId).key(key).values(List.of(values)).build();
    }

    @Test
    void entriesAreListedOverHttpPerAdapterAndWritesNeedALicence() throws Exception {
        final String adapterId = table("rest-table", mongoConfig(false));
        final String otherId = table("rest-other", mongoConfig(false));
        // Each adapter gets one entry, so the listing below can show that entries of other
        // adapters are left out.
        entries.saveWithTtl(entry(adapterId, "alice", "admins"));
        entries.saveWithTtl(entry(otherId, "bob", "users"));

        final HttpResponse<String> list = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "lookup/adapters/mongodb/" + adapterId)));
        assertThat(list.statusCode()).isEqualTo(200);
        assertThat(list.body()).contains("\"alice\"").doesNotContain("\"bob\"");

        final HttpResponse<String> stats = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "lookup/adapters/mongodb/stats/" + adapterId)));
        // The stats count only this adapter's single entry.
        assertThat(stats.body()).contains("\"entries_count\":1");

        final HttpResponse<String> create = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "lookup/adapters/mongodb/" + adapterId))
                .POST(HttpRequest.BodyPublishers.ofString("{\"key\":\"carol\",\"values\":[\"x\"]}")));
        // Reading needs no licence, but creating an entry over HTTP answers 402.
        assertThat(create.statusCode()).isEqualTo(402);
    }

    @Test
    void lookupTablesAnswerFromTheAdapterAndSkipExpiredEntries() {
        final String adapterId = table("users-table", mongoConfig(false));
        entries.saveWithTtl(entry(adapterId, "alice", "admins", "ops"));
        // Expired a minute ago, so lookups must treat it as absent even though it is stored.
        entries.saveWithTtl(entry(adapterId, "gone", "old").toBuilder()
                .expireAfter(DateTime.now(DateTimeZone.UTC).minusMinutes(1)).build());

        final var table = lookupTables.newBuilder().lookupTable("users-table").build();

        assertThat(table.lookup("alice").stringListValue()).containsExactly("admins", "ops");
        // A multi-valued entry's single value joins its values with a comma and a space: admins,
        // ops.
        assertThat(table.lookup("alice").singleValue()).isEqualTo("admins, ops");
        assertThat(table.lookup("gone").isEmpty()).isTrue();
        assertThat(table.lookup("nobody").isEmpty()).isTrue();
    }

    @Test
    void cidrAdaptersAnswerWithTheMostSpecificSubnetAndFollowTheEntryEvents() {
        final String adapterId = table("nets-table", mongoConfig(true));
        entries.saveWithTtl(entry(adapterId, "10.0.0.0/8", "wide"));
        final var table = lookupTables.newBuilder().lookupTable("nets-table").build();
        assertThat(table.lookup("10.1.2.3").singleValue()).isEqualTo("wide");

        final ClusterEventBus bus = host.getInstance(ClusterEventBus.class);
        // The /16 entry is saved and its event posted; the entry for another adapter is only
        // posted as an event and must not affect this table.
        bus.post(CIDREntryAdded.of(adapterId, entries.saveWithTtl(entry(adapterId, "10.1.0.0/16", "narrow"))));
        bus.post(CIDREntryAdded.of("another-adapter", entry("another-adapter", "10.1.2.0/24", "foreign")));

        assertThat(table.lookup("10.1.2.3").singleValue()).isEqualTo("narrow");
        assertThat(table.lookup("10.2.0.1").singleValue()).isEqualTo("wide");
        assertThat(table.lookup("192.168.0.1").isEmpty()).isTrue();

        // After the delete event the address falls back to the /8 entry.
        bus.post(new CIDREntryDeleted(adapterId, "10.1.0.0/16"));
        assertThat(table.lookup("10.1.2.3").singleValue()).isEqualTo("wide");
    }

    @Test
    void cidrKeysArePlainAddressesMadeSubnetsOrRefused() {
        final MongoDBDataAdapterEntry.Builder builder = entry("a", "192.0.2.7").toBuilder();

        // A bare address is accepted and the key on the builder is rewritten as a single-host
        // subnet: /32 for IPv4, /128 for IPv6.
        assertThat(entries.isValidCIDRAddress("192.0.2.7", builder)).isTrue();
        assertThat(builder.build().key()).isEqualTo("192.0.2.7/32");
        assertThat(entries.isValidCIDRAddress("2001:db8::1", builder)).isTrue();
        assertThat(builder.build().key()).isEqualTo("2001:db8::1/128");
        assertThat(entries.isValidCIDRAddress("not-an-address", builder)).isFalse();
        // A key that already has a prefix is kept as it is.
        assertThat(MongoDBDataAdapter.normalizeCIDRKey("10.0.0.0/8")).isEqualTo("10.0.0.0/8");
    }

    @Test
    void watchlistValuesAreAddedCheckedAndRemovedInTheMigratedTable() throws Exception {
        final HttpResponse<String> rest = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "watchlist/add"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"ip\",\"values\":[\"198.51.100.1\"]}")));
        // Adding through HTTP needs a licence; the service calls below do not.
        assertThat(rest.statusCode()).isEqualTo(402);

        final WatchlistService watchlist = host.getInstance(WatchlistService.class);

        assertThat(watchlist.checkValue(WatchlistType.IP, "198.51.100.1").result()).isFalse();
        assertThat(watchlist.add(WatchlistType.IP, "198.51.100.1").result()).isTrue();
        // Adding a value that is already present still reports success.
        assertThat(watchlist.add(WatchlistType.IP, "198.51.100.1").result()).isTrue();
        assertThat(watchlist.checkValue(WatchlistType.IP, "198.51.100.1").result()).isTrue();
        // Values are kept per type, so the same address is not on the USER list.
        assertThat(watchlist.checkValue(WatchlistType.USER, "198.51.100.1").result()).isFalse();

        assertThat(watchlist.remove(WatchlistType.IP, "198.51.100.1").result()).isTrue();
        assertThat(watchlist.checkValue(WatchlistType.IP, "198.51.100.1").result()).isFalse();
        // Removing a value that was never added reports false.
        assertThat(watchlist.remove(WatchlistType.HASH, "abc").result()).isFalse();
    }

    @Test
    void ruleFunctionsAddAndRemoveASingleWatchlistValue() {
        // The rule functions are bound into a map keyed by function name, which is how they are
        // found here.
        final Map<String, Function<?>> functions = host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, Function<?>>>() {}));
        final EvaluationContext context = new EvaluationContext(new Message("hello", "web-1", DateTime.now(DateTimeZone.UTC)));
        final WatchlistService watchlist = host.getInstance(WatchlistService.class);

        final Function<?> add = functions.get(WatchlistAdd.NAME);
        // The type is passed as the enum constant's name in a string; the function returns true
        // and the value then shows on the USER list.
        assertThat(add.evaluate(new FunctionArgs(add, Map.of("type", "USER", "value", "jdoe")), context)).isEqualTo(true);
        assertThat(watchlist.checkValue(WatchlistType.USER, "jdoe").result()).isTrue();

        final Function<?> remove = functions.get(WatchlistRemove.NAME);
        assertThat(remove.evaluate(new FunctionArgs(remove, Map.of("type", "USER", "value", "jdoe")), context)).isEqualTo(true);
        assertThat(watchlist.checkValue(WatchlistType.USER, "jdoe").result()).isFalse();
    }

    @Test
    void uploadedCsvFilesAreLookedUpAndDeletedWithTheirAdapter() {
        final FileService files = host.getInstance(FileService.class);
        // The CSV uses semicolons with a quoted a;b field, and the file is stored marked
        // temporary.
        final String fileId = files.save(new ByteArrayInputStream("host;owner\nWeb1;\"a;b\"\nweb1;c\ndb1;d\n".getBytes(StandardCharsets.UTF_8)),
                "hosts.csv", "text/csv", Map.of("temporary", true));
        final UploadCSVFileDataAdapter.Config config = UploadCSVFileDataAdapter.Config.builder()
                .type(UploadCSVFileDataAdapter.NAME).fileId(fileId).separator(";").quotechar("\"")
                .keyColumn("host").valueColumn("owner").caseInsensitiveLookup(true).multiValueLookup(true).build();
        final String adapterId = table("hosts-table", config);

        final var table = lookupTables.newBuilder().lookupTable("hosts-table").build();
        // With case-insensitive, multi-value lookup, Web1 and web1 both answer WEB1 with their
        // values in file order; the quoted field keeps its semicolon.
        assertThat(table.lookup("WEB1").stringListValue()).containsExactly("a;b", "c");
        assertThat(table.lookup("db1").singleValue()).isEqualTo("d");

        final ClusterEventBus bus = host.getInstance(ClusterEventBus.class);
        // An update event for the adapter clears the file's temporary flag.
        bus.post(new DataAdaptersUpdated(Set.of(adapterId)));
        assertThat(files.loadFileMetadata(fileId)).containsEntry("temporary", false);

        bus.post(new DataAdaptersDeleted(Set.of(adapterId)));
        // After the delete event the file no longer appears among the non-temporary files.
        assertThat(files.findAllWithMetadata(Map.of("temporary", false))).doesNotContain(fileId);
    }

    @Test
    void caseInsensitiveOverridesOfKeysDifferingInCaseKeepTheLastValue() {
        final MongoDBOverrideProvider overrides = host.getInstance(MongoDBOverrideProvider.class);
        final Map<String, String> given = new LinkedHashMap<>();
        given.put("Web1", "first");
        given.put("WEB1", "second");
        given.put("db1", "third");

        // The true argument asks for case-insensitive keys, so Web1 and WEB1 fold into one key.
        overrides.insertOverridesForAdapterId("csv-overrides", new ObjectId().toHexString(), true, given);

        // Keys come back lower-cased, and the later of two keys that fold together wins: web1 maps
        // to second.
        assertThat(overrides.getByAdapterId("csv-overrides")).containsOnly(Map.entry("web1", "second"), Map.entry("db1", "third"));
    }

    @Test
    void deletingAnAdapterDeletesItsEntries() {
        final String adapterId = table("doomed-table", mongoConfig(false));
        entries.saveWithTtl(entry(adapterId, "k", "v"));

        // Posting the delete event alone, with the adapter record left in place, is enough to drop
        // its entries.
        host.getInstance(ClusterEventBus.class).post(new DataAdaptersDeleted(Set.of(adapterId)));

        // The entries live in the lut_mongodb_data_adapter collection keyed by data_adapter_id,
        // and none may remain.
        assertThat(host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("lut_mongodb_data_adapter")
                .countDocuments(new Document("data_adapter_id", adapterId))).isZero();
    }
}
