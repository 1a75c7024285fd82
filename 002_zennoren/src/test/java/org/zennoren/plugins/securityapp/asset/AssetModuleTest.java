package org.zennoren.plugins.securityapp.asset;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.name.Names;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.rest.ValidationFailureException;
import org.graylog2.security.encryption.EncryptedValueService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.EventProcessorEngine;
import org.zennoren.events.processor.EventProcessorPreconditionException;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorConfig;
import org.zennoren.plugins.securityapp.asset.processor.AssetEventProcessorParameters;
import org.zennoren.plugins.securityapp.asset.processor.model.RiskScoreThresholdConfig;
import org.zennoren.plugins.securityapp.asset.scheduling.AssetSourceSyncJob;
import org.zennoren.plugins.securityapp.asset.sources.AssetImportBackendService;
import org.zennoren.plugins.securityapp.asset.sources.AssetImportService;
import org.zennoren.plugins.securityapp.asset.sources.AssetSourceBackendService;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetImportBackendRequest;
import org.zennoren.plugins.securityapp.asset.sources.model.AssetSourceBackendDto;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPAssetSourceBackend;
import org.zennoren.plugins.securityapp.asset.sources.model.LDAPUserAssetImportBackend;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.EventRiskScore;
import org.zennoren.plugins.securityapp.asset.vulnerability.ScannersService;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.AssetVulnerabilities;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Severity;
import org.zennoren.plugins.securityapp.asset.vulnerability.model.Vulnerability;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScanImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.rest.ScheduledConfigView;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.security.authservice.ldap.LDAPTransportSecurity;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The asset module as EnterprisePlugin creates it, installed through the host beside the licence and
 * investigations modules (the asset event processor opens investigations): imports from an LDAP
 * directory played on 127.0.0.1, their scheduler job, scan file uploads and the asset event
 * processor.
 */
class AssetModuleTest {
    /**
     * Static so that one temporary directory serves the whole class; start hands it to the host as
     * data_dir.
     */
    @TempDir
    static Path dataDir;

    /**
     * Built and started once in start and closed in stop, so every test sees what earlier tests
     * stored.
     */
    private static HostInjector host;
    /**
     * Must be listening before directorySource runs, because that method reads the listener's
     * port.
     */
    private static InMemoryDirectoryServer directory;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * What SecurityAppModule gives the investigations' and security events' services in the program,
     * which this test does not install: threat campaign settings, the MITRE lookups (none, as on a
     * fresh server) and the search server's adapters for metrics and technique counts (which come one
     * per search server version; here they write and count nothing).
     */
    static class SecurityAppSupportModule extends PluginModule {
        @Override
        protected void configure() {
            // The names must match the @Named keys the injected services ask for, or the injector
            // cannot build them.
            bind(Duration.class).annotatedWith(Names.named("threat_campaign_update_interval")).toInstance(Duration.seconds(10));
            bind(Duration.class).annotatedWith(Names.named("threat_campaign_expiration_interval")).toInstance(Duration.days(1));
            bind(SecurityAppMetricsIndexer.class).toInstance((index, documents) -> IndexingResults.empty());
            bind(SecurityEventsTechniquesHistogramAdapter.class).toInstance((indices, streams, filter, parameters, subject) -> Map.of());
            // Answers the MITRE lookups as a server with no MITRE data would.
            bind(MitreStatusService.class).toInstance(new MitreStatusService() {
                @Override
                public MitreNode status() {
                    // A null status means callers get no technique tree.
                    return null;
                }

                @Override
                public String lookupNameForId(String id) {
                    // Hands the id back unchanged as its display name.
                    return id;
                }

                @Override
                public boolean requiredLookupTablesPresent() {
                    // Reports the lookup tables as absent.
                    return false;
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Every entry added below must sit under this base DN.
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Lets the reader DN bind with this password, which directorySource later sends in
        // encrypted form.
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=org", "reader-secret");
        // Port 0 makes the system pick a free port, read back through getListenPort; the null
        // StartTLS factory keeps plain LDAP, matching LDAPTransportSecurity.NONE in
        // directorySource.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Parents are added before children because the in-memory server refuses an entry whose
        // parent does not exist.
        directory.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=org", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        // The import test expects cn to become the asset name, uid the username and mail the email
        // address.
        directory.add("dn: uid=alice,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice Archer", "givenName: Alice", "sn: Archer", "mail: alice@example.org");
        directory.add("dn: uid=bob,ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: bob",
                "cn: Bob Baker", "givenName: Bob", "sn: Baker", "mail: bob@example.org");
        // Opens the listener; until this call no port is bound for getListenPort to report.
        directory.startListening();

        // http_port 0 lets the host pick its own port, so requests use getBaseUri; root_password
        // is what the Basic credentials in the REST test carry.
        host = new HostInjector(HostSettings.of(Map.ofEntries(
                Map.entry("root_password", "test-password"),
                Map.entry("http_port", "0"),
                Map.entry("data_dir", dataDir.toString()),
                Map.entry("password_secret", "test-password-secret-0123456789"),
                // settings that SecurityAppModule's configuration beans give in the program
                Map.entry("security_app_investigations_metrics_datastream_name", "investigation-metrics"),
                Map.entry("security_app_events_metrics_datastream_name", "event-metrics"),
                Map.entry("security_event_max_asset_event_results", "500"),
                Map.entry("threat_campaign_enable_campaign_amplification", "true"),
                Map.entry("threat_campaign_max_associated_events", "100"),
                Map.entry("threat_campaign_update_batch_size", "1000"))),
                List.of(new LicensePluginModule(), new SecurityAppSupportModule(), new InvestigationsModule(new FeatureFlags(Set.of())),
                        new AssetModule()));
        // Starts the injector and HTTP server; every getInstance and getBaseUri call in the tests
        // relies on it having run.
        host.start();
    }

    @AfterAll
    static void stop() {
        // host stays null when start failed before the injector was built.
        if (host != null) {
            host.close();
        }
        // true also closes connections that are still open.
        directory.shutDown(true);
    }

    /**
     * Builds an unsaved source; callers store it with AssetSourceBackendService.create, which
     * returns it with an id.
     */
    private static AssetSourceBackendDto directorySource(String title) {
        return AssetSourceBackendDto.builder()
                .title(title)
                .config(new LDAPAssetSourceBackend.Config(null, "127.0.0.1", directory.getListenPort(), LDAPTransportSecurity.NONE, false,
                        "cn=reader,dc=example,dc=org", host.getInstance(EncryptedValueService.class).encrypt("reader-secret"), "dc=example,dc=org"))
                .build();
    }

    /**
     * An import that searches ou=people and files every asset under the category staff; the
     * remaining config values are left null and the schedule is passed through.
     */
    private static AssetImportBackendRequest peopleImport(String title, ScheduledConfigView schedule) {
        return new AssetImportBackendRequest(title, null, List.of("staff"), null, schedule,
                new LDAPUserAssetImportBackend.Config(null, "ou=people,dc=example,dc=org", null, null, null, null, null, null, null));
    }

    @Test
    void theUsersOfADirectoryAreImportedAsUserAssetsAndARepeatedImportChangesNothing() {
        final AssetSourceBackendService sources = host.getInstance(AssetSourceBackendService.class);
        final AssetSourceBackendDto source = sources.create(directorySource("Directory"));
        final AssetImportBackendDto people = host.getInstance(AssetImportBackendService.class)
                .create(source.id(), peopleImport("People", new ScheduledConfigView(false, 0)));
        final AssetImportService importService = host.getInstance(AssetImportService.class);

        // Binds with the reader credentials before any import runs.
        assertThat(sources.testConnection(source).isSuccess()).isTrue();
        final AssetImportResult first = importService.importAssets(source.id(), people.id());
        // Runs the same import again on a directory that has not changed.
        final AssetImportResult second = importService.importAssets(source.id(), people.id());

        // The description shows the import's message and errors if it failed.
        assertThat(first.isSuccess()).as(first.message() + first.errors()).isTrue();
        final AssetDto alice = host.getInstance(DBAssetService.class).getWithName("Alice Archer").orElseThrow();
        assertThat(alice.importedFrom()).isEqualTo(people.id());
        assertThat(alice.category()).containsExactly("staff");
        assertThat(((UserAsset.Details) alice.details()).usernames()).containsExactly("alice");
        assertThat(((UserAsset.Details) alice.details()).emailAddresses()).containsExactly("alice@example.org");
        assertThat(host.getInstance(DBAssetService.class).getWithName("Bob Baker")).isPresent();
        // Both directory entries come back unchanged: nothing updated, [0] deleted, [2] left
        // unchanged.
        assertThat(second.message()).startsWith("0 Assets updated. [0] deleted. [2] left unchanged");
        // A successful import stamps lastImportedAt on the stored import.
        assertThat(host.getInstance(AssetImportBackendService.class).get(people.id()).orElseThrow().lastImportedAt()).isNotNull();
    }

    @Test
    void anImportNeedsAStoredSourceAndASourceWithImportsIsKept() {
        final AssetSourceBackendService sources = host.getInstance(AssetSourceBackendService.class);
        final AssetImportBackendService imports = host.getInstance(AssetImportBackendService.class);
        final AssetSourceBackendDto source = sources.create(directorySource("Kept directory"));
        imports.create(source.id(), peopleImport("Kept people", new ScheduledConfigView(false, 0)));

        // The id is well formed but no source is stored under it, so creation is refused.
        assertThatThrownBy(() -> imports.create("0123456789abcdef01234567", peopleImport("Orphan", new ScheduledConfigView(false, 0))))
                .isInstanceOf(ValidationFailureException.class);
        // An enabled schedule whose second value is 0 is refused, while the disabled one with 0
        // above is accepted.
        assertThatThrownBy(() -> imports.create(source.id(), peopleImport("Too often", new ScheduledConfigView(true, 0))))
                .isInstanceOf(ValidationFailureException.class);
        // Deleting a source that still has imports fails, and the message names the import's
        // title.
        assertThatThrownBy(() -> sources.delete(source.id()))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("Kept people");
        assertThat(sources.get(source.id())).isPresent();
    }

    @Test
    void aScheduledImportGetsASyncJobThatWithoutALicenceStopsAndUnschedulesTheImport() {
        final AssetSourceBackendDto source = host.getInstance(AssetSourceBackendService.class).create(directorySource("Scheduled directory"));
        final AssetImportBackendService imports = host.getInstance(AssetImportBackendService.class);
        // Turning scheduling on stores a sync job for this import.
        final AssetImportBackendDto hourly = imports.create(source.id(), peopleImport("Hourly people", new ScheduledConfigView(true, 1)));
        // The job is found by the config field holding the import's id, so it ties back to exactly
        // this import.
        final JobDefinitionDto job = host.getInstance(DBJobDefinitionService.class)
                .getByConfigField(AssetSourceSyncJob.Config.FIELD_ASSET_IMPORT_BACKEND_ID, hourly.id()).orElseThrow();
        // Takes the first trigger stored for that job.
        final JobTriggerDto trigger = host.getInstance(DBJobTriggerService.class).getForJob(job.id()).getFirst();

        // Runs the trigger on the calling thread and returns the trigger as it was left.
        final JobTriggerDto ran = host.getInstance(JobSchedulerService.class).runTrigger(trigger);

        assertThat(job.config().type()).isEqualTo(AssetSourceSyncJob.TYPE_NAME);
        // Without a licence the job stops in ERROR and, as the next line checks, switches the
        // import's schedule off.
        assertThat(ran.status()).isEqualTo(JobTriggerStatus.ERROR);
        assertThat(imports.get(hourly.id()).orElseThrow().scheduleEnabled()).isFalse();
    }

    /**
     * One report with one host and two items; the first item's severity is the %d placeholder
     * filled by formatted, the second has severity 0.
     */
    private static final String NESSUS_SCAN = """
            <?xml version="1.0" ?>
            <NessusClientData_v2>
              <Report name="Weekly DMZ">
                <ReportHost name="10.1.2.3">
                  <HostProperties>
                    <tag name="host-ip">10.1.2.3</tag>
                    <tag name="host-fqdn">Web-7.example.org</tag>
                    <tag name="operating-system">Linux Kernel 6.1</tag>
                  </HostProperties>
                  <ReportItem port="443" svc_name="www" protocol="tcp" severity="%d" pluginID="104743" pluginName="TLS Version 1.0 Protocol Detection">
                    <cve>CVE-2011-3389</cve>
                    <cvss3_base_score>6.5</cvss3_base_score>
                  </ReportItem>
                  <ReportItem port="0" svc_name="general" protocol="tcp" severity="0" pluginID="19506" pluginName="Scan Information"/>
                </ReportHost>
              </Report>
            </NessusClientData_v2>
            """;

    @Test
    void anUploadedNessusScanIsFiledOnAMachineAssetAndAnUploadOfTheSameScanReplacesIt() {
        final ScannersService scanners = host.getInstance(ScannersService.class);

        // Uploads the same scan twice, first with severity 2 and then with 4.
        final ScanImportResult first = scanners.upload("nessus", new ByteArrayInputStream(NESSUS_SCAN.formatted(2).getBytes(StandardCharsets.UTF_8)));
        final ScanImportResult second = scanners.upload("nessus", new ByteArrayInputStream(NESSUS_SCAN.formatted(4).getBytes(StandardCharsets.UTF_8)));

        assertThat(first.success()).as(first.message() + first.errors()).isTrue();
        assertThat(first.successCount()).isEqualTo(1);
        // The scan gives the host name in mixed case, yet the asset is found under the lowercase
        // name.
        final AssetDto web = host.getInstance(DBAssetService.class).getWithName("web-7.example.org").orElseThrow();
        final AssetVulnerabilities scan = web.vulnerabilities().getFirst();
        // One entry after two uploads of the same scan: the second replaced the first rather than
        // adding to it.
        assertThat(web.vulnerabilities()).hasSize(1);
        assertThat(scan.scanName()).isEqualTo("Weekly DMZ");
        assertThat(scan.ip()).contains("10.1.2.3");
        // Only the item with pluginID 104743 is expected; the severity 0 item is not kept.
        assertThat(scan.vulnerabilities().orElseThrow()).extracting(Vulnerability::vulnerabilityId).containsExactly("104743");
        // This entry comes from the second upload, so severity 4 is expected as CRITICAL.
        assertThat(scan.vulnerabilities().orElseThrow().getFirst().severity()).contains(Severity.CRITICAL);
        assertThat(second.success()).isTrue();
        // An unknown scanner type is refused with IllegalArgumentException.
        assertThatThrownBy(() -> scanners.upload("qualys", new ByteArrayInputStream(new byte[0])))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void aScanFileThatIsNotANessusFileIsRefusedAndChangesNoAsset() {
        // Counts the stored assets before the upload so that assets left by other tests do not
        // affect the check.
        final long before = host.getInstance(DBAssetService.class).getWithRiskScoreHigherThan(-1).size();

        final ScanImportResult result = host.getInstance(ScannersService.class)
                .upload("nessus", new ByteArrayInputStream("<report/>".getBytes(StandardCharsets.UTF_8)));

        assertThat(result.success()).isFalse();
        assertThat(result.errors()).anySatisfy(error -> assertThat(error).contains("Not a Nessus scan file"));
        assertThat(host.getInstance(DBAssetService.class).getWithRiskScoreHigherThan(-1)).hasSize((int) before);
    }

    @Test
    void aBatchOfRiskScoresThatFailsOnceLeavesTheLaterScoresToBeCalculated() throws Exception {
        // A copy-on-write list, because the handler's scheduler thread adds batches while the test
        // thread polls the size.
        final List<List<EventRiskScore>> batches = new CopyOnWriteArrayList<>();
        // the first batch meets a database that cannot be reached for a moment
        final AssetEventRiskScoreCalculator calculator = new AssetEventRiskScoreCalculator(null, null, null, new MetricRegistry()) {
            @Override
            public void calculateSetScores(List<EventRiskScore> scoreBatch) {
                // Records the batch before throwing, so the failed first batch still counts in the
                // size checks.
                batches.add(scoreBatch);
                if (batches.size() == 1) {
                    throw new IllegalStateException("Timed out waiting for a server");
                }
            }
        };
        // A thread of its own for the handler, shut down in finally so it does not outlive the
        // test.
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            final AssetEventRiskScoreHandler handler = new AssetEventRiskScoreHandler(scheduler, new MetricRegistry(), true,
                    Duration.seconds(1), 512, calculator);
            // Waits until the handler service is running before any score is handed to it.
            handler.startAsync().awaitRunning();

            // Queues the first score, then waits until the calculator has seen that first batch.
            handler.saveRiskScoreForAssets(Set.of("0123456789abcdef01234567"), 5.0, "def-1");
            // One 10 second deadline covers both waits, so the whole test waits at most 10
            // seconds.
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (batches.isEmpty() && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            // Queued only after the first batch has failed.
            handler.saveRiskScoreForAssets(Set.of("0123456789abcdef01234568"), 7.0, "def-1");
            while (batches.size() < 2 && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }

            // Worked case: batch 1 held the asset ending 567 and threw; batch 2 holds only the
            // asset ending 568, so the failed score was not carried into the next batch and the
            // handler kept working.
            assertThat(batches).hasSize(2);
            assertThat(batches.get(1)).extracting(EventRiskScore::assetId).containsExactly("0123456789abcdef01234568");
        } finally {
            scheduler.shutdownNow();
        }
    }

    /**
     * A minimal EventDefinition handed straight to the engine without being stored.
     */
    record Definition(String id, String title, String description, long priority, EventProcessorConfig config) implements EventDefinition {
    }

    @Test
    void withoutASecurityLicenceAnAssetEventDefinitionRefusesToRun() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Threshold 50 with skipFirstRun off and a one-minute interval, matching the one-minute
        // time range below.
        final Definition definition = new Definition("def-asset", "Risky assets", "", 2, AssetEventProcessorConfig.builder()
                .subtypeConfig(RiskScoreThresholdConfig.builder().threshold(50).skipFirstRun(false).build())
                .executeEveryMs(60_000)
                .build());

        // The engine checks the licence before processing and stops with a precondition exception.
        assertThatThrownBy(() -> host.getInstance(EventProcessorEngine.class).execute(definition,
                AssetEventProcessorParameters.builder().timerange(AbsoluteRange.create(now.minusMinutes(1), now)).build()))
                .isInstanceOf(EventProcessorPreconditionException.class)
                .hasMessageContaining("No valid Security license found");
    }

    @Test
    void theSourceImportAndScannerResourcesAreServedAndRefusedWithoutALicence() throws Exception {
        // Basic credentials pairing admin with the host's root_password.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        // The imports path carries a well-formed id that no test stores, yet 402 is still
        // expected, so the licence answer comes before any lookup.
        for (String path : List.of("assets/sources", "assets/sources/0123456789abcdef01234567/imports",
                "assets/vulnerability_scanners")) {
            final HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                    .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(response.statusCode()).as(path).isEqualTo(402);
        }
        // The run-import POST is refused the same way, whatever the two path segments are.
        final HttpResponse<String> run = client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "assets/import/a/b"))
                .header("Authorization", "Basic " + auth).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertThat(run.statusCode()).isEqualTo(402);
    }
}
