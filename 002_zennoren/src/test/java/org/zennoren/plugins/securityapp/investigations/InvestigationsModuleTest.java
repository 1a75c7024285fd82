/*
 * Starts one in-process host for the whole class and shares it, its database and the recorded
 * metrics across all tests. The host holds the licence module, a support module that supplies what
 * the plug-in's other modules give, and InvestigationsModule with the summary flag set. Calls over
 * HTTP with Basic auth check only the licence and permission refusals. The other tests call the
 * services and the notification factory taken from the injector, then read the stored
 * investigation back through getById. Since state outlives each test, tests use distinct names,
 * compare totals before and after, and clear metricsWritten just before the step under test.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.LinkedKeyBinding;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedList;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.host.AIProxyReplacement;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.SearchResult;
import org.graylog2.indexer.searches.Searches;
import org.graylog2.indexer.searches.SearchesConfig;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.streams.StreamService;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.asset.AssetConfiguration;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.plugins.securityapp.events.ThreatCampaignConfiguration;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryService;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationIndexService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.model.Note;
import org.zennoren.plugins.securityapp.investigations.model.Status;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.rest.CreateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResponse;
import org.zennoren.plugins.securityapp.investigations.rest.StatusResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateEvidenceRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationRequest;
import org.zennoren.plugins.securityapp.investigations.rest.UpdateInvestigationResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetric;
import org.zennoren.plugins.securityapp.migrations.InvestigationEventsStreamConfig;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * InvestigationsModule installed through the host as EnterprisePlugin creates it (with the feature flags, here the
 * AI report flag on), beside the licence module. Without a licence every investigations REST job refuses with 402;
 * the jobs behind the resources (investigations, notes, evidence, statuses, priorities, config, the notification)
 * run through the module's services.
 */
class InvestigationsModuleTest {
    /**
     * JUnit fills this static field before startHost runs, which is why it can be handed to the
     * host as its data_dir.
     */
    @TempDir
    static Path dataDir;

    /**
     * Set once in startHost and read by every test, so investigations, statuses, priorities and
     * config written by one test are visible to the next.
     */
    private static HostInjector host;
    /**
     * Passed to the host as security_app_ai_proxy_url and closed in stopHost after the host.
     */
    private static AIProxyReplacement aiProxy;
    /**
     * One client for all requests, pinned to HTTP/1.1.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /** The metric documents written to the search server: (data stream, metric name). */
    private static final List<Map.Entry<String, String>> metricsWritten = new CopyOnWriteArrayList<>();

    /**
     * What the enterprise plug-in's other modules give the investigations' services in the program: the asset
     * settings and asset types (AssetModule); the threat campaign settings, the MITRE lookups and the search server's
     * adapters for metrics and technique counts (SecurityAppModule, whose adapters come one per search server
     * version). The metric writer records what it is given; the MITRE lookup has no lookup tables, as on a fresh
     * server.
     */
    static class SecurityAppSupportModule extends PluginModule {
        /**
         * Hands the host the asset and threat-campaign configuration beans, which the
         * investigations' services need injected.
         */
        @Override
        public Set<? extends PluginConfigBean> getConfigBeans() {
            return Set.of(new AssetConfiguration(), new ThreatCampaignConfiguration());
        }

        @Override
        protected void configure() {
            // Declares the map of asset factories with no entries, so anything injecting
            // Map<String, Asset.Factory> receives an empty map instead of failing for want of a
            // binding.
            MapBinder.newMapBinder(binder(), String.class, Asset.Factory.class);
            // Writes nothing anywhere: each document is recorded as a (data stream, metric name)
            // pair and an empty result is returned. The metric tests assert on these pairs.
            bind(SecurityAppMetricsIndexer.class).toInstance((index, documents) -> {
                documents.forEach(d -> metricsWritten.add(Map.entry(index, d.metricName())));
                return IndexingResults.empty();
            });
            // Every technique histogram query answers with an empty map.
            bind(SecurityEventsTechniquesHistogramAdapter.class).toInstance((indices, streams, filter, parameters, subject) -> Map.of());
            // status() gives null, names are the ids themselves, and requiredLookupTablesPresent()
            // is false, so code that depends on the lookup tables sees them as absent.
            bind(MitreStatusService.class).toInstance(new MitreStatusService() {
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
            });
        }
    }

    /**
     * The host reads its settings as strings, so the port and result limit are given as text. The
     * AI proxy is created first because its URL is one of those settings.
     */
    @BeforeAll
    static void startHost() throws Exception {
        aiProxy = new AIProxyReplacement(10, "1");
        // The summary feature flag is switched on here, so the host binds
        // InvestigationSummaryService and anAiReportIsRefusedForAnInvestigationWithTooFewLogs can
        // fetch it.
        host = new HostInjector(HostSettings.of(Map.ofEntries(
                Map.entry("root_password", "test-password"),
                Map.entry("http_port", "0"),
                Map.entry("data_dir", dataDir.toString()),
                Map.entry("password_secret", "test-password-secret-0123456789"),
                // settings that SecurityAppModule's configuration beans give in the program
                Map.entry("security_app_investigations_metrics_datastream_name", "investigation-metrics"),
                Map.entry("security_app_events_metrics_datastream_name", "event-metrics"),
                Map.entry("security_event_max_asset_event_results", "500"),
                Map.entry("security_app_ai_proxy_url", aiProxy.url()))),
                List.of(new LicensePluginModule(), new SecurityAppSupportModule(),
                        new InvestigationsModule(new FeatureFlags(Set.of(InvestigationsModule.FEATURE_FLAG_INVESTIGATION_SUMMARY)))));
        // Tests reach the host only after start(), both through host.getInstance and through the
        // base URI used by send.
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // host stays null if startHost threw before assigning it, and the check keeps stopHost
        // from failing on that.
        if (host != null) {
            host.close();
        }
        aiProxy.close();
    }

    /**
     * Uses the admin account, whose password is the root_password given to the host.
     */
    private static HttpResponse<String> send(String method, String path) throws Exception {
        return send("admin:test-password", method, path);
    }

    private static HttpResponse<String> send(String credentials, String method, String path) throws Exception {
        // Basic auth expects "user:password" encoded as Base64, here over the UTF-8 bytes.
        final String auth = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        final HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth)
                .header("Content-Type", "application/json")
                .method(method, method.equals("GET") || method.equals("DELETE")
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Goes straight to InvestigationService, skipping REST and its licence check, and records
     * "admin" as the creator.
     */
    private static Investigation create(String name) {
        return host.getInstance(InvestigationService.class)
                .createInvestigation(CreateInvestigationRequest.Builder.create().name(name).build(), "admin");
    }

    /**
     * orElseThrow makes a test fail at once if the investigation is no longer stored.
     */
    private static Investigation reload(String id) {
        return host.getInstance(InvestigationService.class).getById(id).orElseThrow();
    }

    /**
     * The test name shows method and path, e.g. "GET investigations".
     */
    @ParameterizedTest(name = "{0} {1}")
    @CsvSource({
            "GET, investigations",
            "POST, investigations",
            "PUT, investigations/000000000000000000000001",
            "POST, investigations/000000000000000000000001/notes",
            "PUT, investigations/evidence/000000000000000000000001",
            "PUT, investigations/archive/000000000000000000000001/true",
            "GET, investigations/statuses",
            "POST, investigations/statuses",
            "GET, investigations/priorities/all",
            "POST, investigations/priorities/reprioritize",
            "GET, investigations/config",
            "GET, investigations/000000000000000000000001/procedures",
            "POST, ai/config/ai_enabled",
            "GET, investigations/summary/prompt",
    })
    void theInvestigationsRestJobsAreServedAndRefuseWithoutALicence(String method, String path) throws Exception {
        // The path is resolved against host.getBaseUri(). The test creates no investigations with
        // the ids in these paths; only the licence refusal is checked.
        final HttpResponse<String> response = send(method, path);

        // 402 is Payment Required, and the body must name the licence as the reason.
        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("license");
    }

    @Test
    void exportingWithoutTheReadPermissionIsForbidden() throws Exception {
        ((SimpleAccountRealm) host.getInstance(DefaultSecurityManager.class).getRealms().iterator().next())
                .addAccount("viewer", "viewer-password");

        // The viewer gets 403 here, whereas admin gets 402 on the other paths, so the missing read
        // permission is what answers this request.
        assertThat(send("viewer:viewer-password", "POST", "investigations/export/cases.csv").statusCode()).isEqualTo(403);
    }

    @Test
    void theSummaryResourceAndItsServiceComeOnlyWithTheFeatureFlag() {
        // With no flags the module must not bind the summary service.
        assertThat(bindsSummaryService(Set.of())).isFalse();
        assertThat(bindsSummaryService(Set.of(InvestigationsModule.FEATURE_FLAG_INVESTIGATION_SUMMARY))).isTrue();
    }

    private static boolean bindsSummaryService(Set<String> flags) {
        // Elements.getElements records the module's bindings without building an injector, so this
        // check needs neither the host nor a licence.
        final List<Element> elements = Elements.getElements(new InvestigationsModule(new FeatureFlags(flags)));
        // Only a linked binding, as made by bind(...).to(...), counts. A binding to an instance or
        // provider under the same key would not match.
        return elements.stream().anyMatch(e -> e instanceof LinkedKeyBinding<?> binding
                && binding.getKey().equals(Key.get(InvestigationSummaryService.class)));
    }

    @Test
    void anAiReportIsRefusedForAnInvestigationWithTooFewLogs() {
        final Investigation created = create("Report case");
        // Every permission and every id-based check answers true, so the refusal can only come
        // from the investigation's content.
        final SearchUser analyst = new SearchUser(null, permission -> true, (permission, id) -> true, null, Map.of());

        // The investigation was just created and has no events, which is why the report is refused
        // with a bad request.
        assertThatThrownBy(() -> host.getInstance(InvestigationSummaryService.class).getInvestigationReport(created.id(), null, analyst))
                .isInstanceOf(BadRequestException.class)
                .hasMessageContaining("does not contain sufficient number of logs");
    }

    @Test
    void anInvestigationIsCreatedListedAndEdited() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Status open = host.getInstance(org.zennoren.plugins.securityapp.investigations.model.DBStatusService.class)
                .getByValue("Open").orElseThrow();
        // Earlier tests have added entries, and clearing here leaves only those written by the
        // creation below.
        metricsWritten.clear();

        final Investigation created = service.createInvestigation(CreateInvestigationRequest.Builder.create()
                .name("Phishing wave").status(open.status()).priority(1).note("first look").build(), "admin");

        // Creating with the "Open" status writes an "open" metric to the investigation data stream
        // named in startHost.
        assertThat(metricsWritten).contains(Map.entry("investigation-metrics", "open"));
        // Arguments: empty query, UTC, page 1, 50 per page, ascending by name, and a filter that
        // accepts every item. The check uses contains because other tests' investigations are
        // listed too.
        final PaginatedList<InvestigationListItem> listed = service.findPaginated("", DateTimeZone.UTC, 1, 50,
                SortOrder.ASCENDING, "name", i -> true).paginatedList();
        assertThat(listed.delegate()).extracting(InvestigationListItem::name).contains("Phishing wave");

        // A priority of 0 in an edit clears the priority instead of storing 0, as the null check
        // further down shows.
        final List<String> errors = service.editInvestigation(created.id(),
                UpdateInvestigationRequest.builder().name("Phishing wave, March").priority(0).build());

        assertThat(errors).isEmpty();
        final Investigation edited = reload(created.id());
        assertThat(edited.name()).isEqualTo("Phishing wave, March");
        assertThat(edited.priority()).isNull();
        // Status and notes were not part of the edit and keep the values given at creation.
        assertThat(edited.status()).isEqualTo("Open");
        assertThat(edited.notes()).extracting(Note::content).containsExactly("first look");
    }

    @Test
    void creationRefusesAnUnknownPriorityOrStatusAndSavesNothing() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        // Page size 500 only sets the page; total counts all stored investigations and is compared
        // again after both refused calls.
        final long before = service.findPaginated("", DateTimeZone.UTC, 1, 500, SortOrder.ASCENDING, "name", i -> true)
                .paginatedList().pagination().total();

        // 99 is not an existing priority rank, and the message quotes the refused value.
        assertThatThrownBy(() -> service.createInvestigation(
                CreateInvestigationRequest.Builder.create().name("x").priority(99).build(), "admin"))
                .isInstanceOf(BadRequestException.class).hasMessageContaining("priority '99'");
        assertThatThrownBy(() -> service.createInvestigation(
                CreateInvestigationRequest.Builder.create().name("x").status("No such status").build(), "admin"))
                .isInstanceOf(BadRequestException.class).hasMessageContaining("status 'No such status'");

        // An unchanged total shows that neither refused request saved an investigation.
        assertThat(service.findPaginated("", DateTimeZone.UTC, 1, 500, SortOrder.ASCENDING, "name", i -> true)
                .paginatedList().pagination().total()).isEqualTo(before);
    }

    @Test
    void anEditWithABlankNameOrUnknownStatusIsRefusedWhole() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Investigation created = create("Lateral movement");

        // Both invalid fields come back as errors in one call, and the valid archived flag is not
        // applied either.
        final List<String> errors = service.editInvestigation(created.id(),
                UpdateInvestigationRequest.builder().name(" ").status("Nonsense").archived(true).build());

        // The name error comes before the status error.
        assertThat(errors).containsExactly("Investigation name cannot be blank.", "Invalid value for field: status");
        final Investigation unchanged = reload(created.id());
        assertThat(unchanged.name()).isEqualTo("Lateral movement");
        assertThat(unchanged.archived()).isFalse();
        // updatedAt still equal to createdAt shows nothing was written for the refused edit.
        assertThat(unchanged.updatedAt()).isEqualTo(unchanged.createdAt());
    }

    @Test
    void theFirstNoteOnAFreshInvestigationIsItsFirstResponseAndNotesCanBeEditedAndDeleted() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Investigation created = create("Beaconing host");
        // Cleared after creation so that only metrics caused by the notes are counted.
        metricsWritten.clear();

        // The first note on an investigation with no earlier response yields
        // time_to_first_response. The second note yields nothing, as the exact check below shows.
        final Investigation withNote = service.addNewNote(created.id(), "isolated the host", "analyst1");
        service.addNewNote(created.id(), "reimaged", "analyst1");

        assertThat(metricsWritten).containsExactly(Map.entry("investigation-metrics", "time_to_first_response"));
        final String noteId = withNote.notes().getFirst().id();
        // Editing replaces the content and records the editor as createdBy.
        service.editNote(created.id(), noteId, "isolated the host at 10:00", "analyst2");
        // The edited note is now listed after "reimaged", so an edit moves the note to the end of
        // the list.
        assertThat(reload(created.id()).notes()).extracting(Note::content, Note::createdBy)
                .containsExactly(org.assertj.core.groups.Tuple.tuple("reimaged", "analyst1"),
                        org.assertj.core.groups.Tuple.tuple("isolated the host at 10:00", "analyst2"));

        service.deleteNote(created.id(), noteId);
        assertThat(reload(created.id()).notes()).extracting(Note::content).containsExactly("reimaged");
        // A second delete of the same note id finds nothing and throws NotFoundException.
        assertThatThrownBy(() -> service.deleteNote(created.id(), noteId)).isInstanceOf(NotFoundException.class);
    }

    @Test
    void closingRecordsCloseAndTimeToResolveOnceEvenWhenClosedAgain() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Investigation created = service.createInvestigation(
                CreateInvestigationRequest.Builder.create().name("Closing case").status("Open").build(), "admin");
        metricsWritten.clear();

        // Close, reopen, close. The first status change also counts as the first response, and the
        // second close adds neither close nor time_to_resolve again.
        service.editInvestigation(created.id(), UpdateInvestigationRequest.builder().status("Closed").build());
        service.editInvestigation(created.id(), UpdateInvestigationRequest.builder().status("Open").build());
        service.editInvestigation(created.id(), UpdateInvestigationRequest.builder().status("Closed").build());

        // Three entries in all: close and time_to_resolve once each, plus time_to_first_response.
        assertThat(metricsWritten).containsExactlyInAnyOrder(
                Map.entry("investigation-metrics", "close"),
                Map.entry("investigation-metrics", "time_to_resolve"),
                Map.entry("investigation-metrics", "time_to_first_response"));
    }

    @Test
    void evidenceTakesOnlyDashboardsTheUserCanReadReportsTheOthersAndIsRemovedById() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final ViewService views = host.getInstance(ViewService.class);
        final ViewDTO logins = views.save(new ViewDTO(null, ViewDTO.Type.DASHBOARD, "Logins", "search-1",
                Optional.empty(), Map.of(), DateTime.now(DateTimeZone.UTC)));
        final ViewDTO hidden = views.save(new ViewDTO(null, ViewDTO.Type.DASHBOARD, "Payroll", "search-2",
                Optional.empty(), Map.of(), DateTime.now(DateTimeZone.UTC)));
        // The user may read every id except the Payroll dashboard's, so that dashboard is the one
        // refused.
        final SearchUser analyst = new SearchUser(null, permission -> true,
                (permission, id) -> !id.equals(hidden.id()), null, Map.of());
        final Investigation created = create("Evidence case");

        final UpdateInvestigationResponse response = service.addEvidence(created.id(),
                UpdateEvidenceRequest.builder().dashboards(List.of(logins.id(), hidden.id())).build(), null, analyst);

        // An unreadable dashboard is reported as not found, not as forbidden, and the readable one
        // is still added.
        assertThat(response.errors()).containsExactly("Unable to find dashboard with ID ['" + hidden.id() + "'] to add as evidence.");
        assertThat(reload(created.id()).dashboards()).containsExactly(logins.id());

        // Evidence is removed by dashboard id. Removing the only dashboard leaves the list empty.
        service.removeEvidence(created.id(), UpdateEvidenceRequest.builder().dashboards(List.of(logins.id())).build());
        assertThat(reload(created.id()).dashboards()).isEmpty();
    }

    @Test
    void anEventAlreadyInTheInvestigationsStreamIsTakenOnlyIfTheUserMayReadItsSourceStreams() {
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        // get answers every lookup with the events-stream config naming "investigation-events". A
        // lookup for any other type would fail the cast.
        final ClusterConfigService clusterConfig = new ClusterConfigService(host.getInstance(MongoConnection.class), objectMapper) {
            @Override
            public <T> T get(Class<T> type) {
                return type.cast(InvestigationEventsStreamConfig.create("investigation-events"));
            }
        };
        final Message event = new Message("Too many failed logins", "server-1", DateTime.now(DateTimeZone.UTC));
        event.addField(Message.FIELD_ID, "01JEVENT0000000000000000B1");
        // The event's source stream is "payroll", and read permission on that stream is what
        // decides whether the event is taken.
        event.addField("source_streams", List.of("payroll"));
        // Only a search filtered on the investigation events stream finds the event; any other
        // filter returns no messages.
        final Searches searches = new Searches() {
            @Override
            public SearchResult search(SearchesConfig config) {
                return new SearchResult(config.filter().equals("streams:investigation-events")
                        ? List.of(new ResultMessage("investigation-events_0", event)) : List.of());
            }
        };
        // Built by hand with the stubs above so that the search result is fixed. The two null
        // arguments are not used by getValidEvents in this test.
        final InvestigationIndexService index = new InvestigationIndexService(clusterConfig,
                host.getInstance(StreamService.class), searches, null, null, objectMapper, 100);

        // A reader of "payroll" gets the event. A reader of only "logins" gets nothing, though the
        // event sits in the investigations stream.
        assertThat(index.getValidEvents(Set.of(event.getId()), reading("payroll"))).hasSize(1);
        assertThat(index.getValidEvents(Set.of(event.getId()), reading("logins"))).isEmpty();
    }

    /** A user who may read only the given stream. */
    private static Subject reading(String stream) {
        // isPermitted answers true only for the single string "streams:read:" plus the stream.
        // Every other call on the proxy gets false.
        return (Subject) Proxy.newProxyInstance(Subject.class.getClassLoader(), new Class<?>[]{Subject.class},
                (proxy, method, args) -> method.getName().equals("isPermitted") && ("streams:read:" + stream).equals(args[0]));
    }

    @Test
    void evidenceAddedTwiceToAFreshInvestigationIsOneFirstResponse() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final ViewService views = host.getInstance(ViewService.class);
        final ViewDTO logins = views.save(new ViewDTO(null, ViewDTO.Type.DASHBOARD, "Failed logins", "search-3",
                Optional.empty(), Map.of(), DateTime.now(DateTimeZone.UTC)));
        final ViewDTO traffic = views.save(new ViewDTO(null, ViewDTO.Type.DASHBOARD, "Outbound traffic", "search-4",
                Optional.empty(), Map.of(), DateTime.now(DateTimeZone.UTC)));
        final SearchUser analyst = new SearchUser(null, permission -> true, (permission, id) -> true, null, Map.of());
        final Investigation created = create("Exfiltration case");
        // Cleared after creation so only metrics caused by the evidence are counted.
        metricsWritten.clear();

        service.addEvidence(created.id(), UpdateEvidenceRequest.builder().dashboards(List.of(logins.id())).build(), null, analyst);
        service.addEvidence(created.id(), UpdateEvidenceRequest.builder().dashboards(List.of(traffic.id())).build(), null, analyst);

        // Two separate evidence additions produce a single time_to_first_response entry.
        assertThat(metricsWritten).containsExactly(Map.entry("investigation-metrics", "time_to_first_response"));
    }

    @Test
    void anInvestigationIsAssignedOnlyToAKnownUserOrTeam() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Investigation created = create("Assignment case");

        // The id matches no user or team. The edit reports the field as an error, while creation
        // throws, and no assignee is stored either way.
        assertThat(service.editInvestigation(created.id(),
                UpdateInvestigationRequest.builder().assignedTo("000000000000000000000042").build()))
                .containsExactly("Invalid value for field: assigned_to");
        assertThatThrownBy(() -> service.createInvestigation(CreateInvestigationRequest.Builder.create()
                .name("x").assignedTo("000000000000000000000042").build(), "admin"))
                .isInstanceOf(BadRequestException.class);
        assertThat(reload(created.id()).assignedTo()).isNull();
    }

    @Test
    void theNotificationOpensAnInvestigationForTheEventAndAddsTheEventOnlyOnceTheSearchServerTookIt() throws Exception {
        // The notification factories are bound into a map keyed by type name, so the generic key
        // is needed to fetch them from the injector.
        final Map<String, EventNotification.Factory> notificationTypes =
                host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, EventNotification.Factory>>() {}));
        final ObjectMapper objectMapper = host.getInstance(ObjectMapper.class);
        // Asks the notification to open a new investigation with status "Open" instead of adding
        // to an existing one.
        final EventNotificationConfig config = objectMapper.readValue("""
                {"type": "create-investigation-notification-v1", "create_new_investigation": true,
                 "investigation_status": "Open"}""", EventNotificationConfig.class);
        final EventDto event = objectMapper.readValue("""
                {"id": "01JEVENT0000000000000000A1", "event_definition_type": "aggregation-v1",
                 "event_definition_id": "def-1", "timestamp": "2026-12-01T10:00:00.000Z",
                 "timestamp_processing": "2026-12-01T10:00:01.000Z", "message": "Too many failed logins",
                 "source": "server-1", "priority": 2, "alert": true}""", EventDto.class);
        final EventNotificationContext context = EventNotificationContext.builder()
                .notificationId("NotificationTestId")
                .notificationConfig(config)
                .event(event)
                .build();

        // The create-investigation factory is looked up by its type name, a notification is
        // created, and execute runs it for the event.
        notificationTypes.get(CreateInvestigationNotificationConfig.TYPE_NAME).create().execute(context);

        // no search server is configured here, so the event could not be written to the investigations index
        final List<InvestigationListItem> opened = host.getInstance(InvestigationService.class)
                .findPaginated("", DateTimeZone.UTC, 1, 500, SortOrder.ASCENDING, "name", i -> true)
                .paginatedList().delegate().stream()
                .filter(i -> i.name().equals("New Investigation (Auto Generated)")).toList();
        assertThat(opened).hasSize(1);
        final Investigation investigation = reload(opened.getFirst().id());
        assertThat(investigation.status()).isEqualTo("Open");
        assertThat(investigation.notes()).extracting(Note::content)
                .containsExactly("Investigation auto generated for Event ID [01JEVENT0000000000000000A1].");
        assertThat(investigation.events()).isEmpty();
    }

    @Test
    void anArchivedInvestigationRefusesChangesUntilUnarchivedAndBulkDeleteGivesAnErrorPerInvestigation() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Investigation created = create("Old case");

        // Archiving is what makes the delete further down refuse this investigation.
        service.archive(created.id(), true);

        assertThat(reload(created.id()).archived()).isTrue();
        // Bulk delete returns one error per failing id, in input order: the archived one refused
        // by name, the unknown one as not found.
        assertThat(service.deleteInvestigations(List.of(created.id(), "000000000000000000000009"))).containsExactly(
                "Cannot make changes to archived investigation [Old case].",
                "Unable to find investigation with ID 000000000000000000000009 to delete.");
        // Archiving an unknown id throws instead of returning an error list.
        assertThatThrownBy(() -> service.archive("000000000000000000000009", true)).isInstanceOf(NotFoundException.class);

        service.archive(created.id(), false);
        // After unarchiving, a single delete returns no errors and the investigation is gone.
        assertThat(service.deleteInvestigation(created.id())).isEmpty();
        assertThat(service.getById(created.id())).isEmpty();
    }

    @Test
    void renamingOrDeletingAStatusFollowsThroughToTheInvestigationsAndClosedStaysFixed() {
        final StatusService statuses = host.getInstance(StatusService.class);
        final InvestigationService service = host.getInstance(InvestigationService.class);
        final Status triage = statuses.create("Triage");
        final Investigation created = service.createInvestigation(
                CreateInvestigationRequest.Builder.create().name("Status case").status("Triage").build(), "admin");

        // A second status with the same name is refused.
        assertThatThrownBy(() -> statuses.create("Triage")).isInstanceOf(BadRequestException.class);
        // Renaming a status also changes the stored status of investigations that use it.
        statuses.update(triage.id(), "Triaging");
        assertThat(reload(created.id()).status()).isEqualTo("Triaging");

        assertThat(statuses.delete(triage.id())).isTrue();
        // Deleting the status leaves its investigations with an empty status string, not null.
        assertThat(reload(created.id()).status()).isEmpty();

        final Status closed = host.getInstance(org.zennoren.plugins.securityapp.investigations.model.DBStatusService.class)
                .getByValue("Closed").orElseThrow();
        // The "Closed" status can be neither renamed nor deleted; both throw
        // IllegalArgumentException.
        assertThatThrownBy(() -> statuses.update(closed.id(), "Done")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> statuses.delete(closed.id())).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void theDefaultStatusIsKeptInTheConfigAndFlaggedInTheList() {
        final StatusService statuses = host.getInstance(StatusService.class);
        final Status open = host.getInstance(org.zennoren.plugins.securityapp.investigations.model.DBStatusService.class)
                .getByValue("Open").orElseThrow();

        // The default status id is stored in the investigations config, not on the status itself.
        statuses.setDefault(open.id());

        assertThat(host.getInstance(InvestigationService.class).getConfig().defaultStatusId()).isEqualTo(open.id());
        final PaginatedList<StatusResponse> listed = statuses.findPaginated("", 1, 50, SortOrder.ASCENDING, "status", s -> true);
        // Exactly one listed status carries the default flag, and it is "Open".
        assertThat(listed.delegate()).filteredOn(StatusResponse::isDefault).extracting(StatusResponse::status).containsExactly("Open");

        // Removing the default sets defaultStatusId back to null.
        statuses.removeDefault();
        assertThat(host.getInstance(InvestigationService.class).getConfig().defaultStatusId()).isNull();
    }

    @Test
    void aNewPriorityEntersFirstAndReorderingOrDeletingMovesTheInvestigationsWithTheirPriority() {
        final PriorityService priorities = host.getInstance(PriorityService.class);
        final InvestigationService service = host.getInstance(InvestigationService.class);
        // Counted before creating, because the ranks below are checked against this size.
        final int before = priorities.getAll().size();

        // A new priority takes rank 1 and the existing ones move down. With 3 before, they hold 2,
        // 3 and 4 after this call.
        final Priority urgent = priorities.create("Urgent");
        assertThat(urgent.priority()).isEqualTo(1);
        final Investigation onUrgent = service.createInvestigation(
                CreateInvestigationRequest.Builder.create().name("Urgent case").priority(1).build(), "admin");

        // move "Urgent" to the last rank, the others up by one
        final List<PriorityResponse> all = priorities.getAll();
        assertThat(all).hasSize(before + 1);
        // Worked with 3 earlier priorities: ranks 2, 3, 4 become 1, 2, 3, and Urgent becomes 4,
        // which is all.size().
        final List<Priority> reordered = all.stream()
                .map(p -> Priority.builder().id(p.id()).text(p.text())
                        .priority(p.id().equals(urgent.id()) ? all.size() : p.priority() - 1).build())
                .toList();
        priorities.updatePriorities(new PrioritizeRequest(reordered));
        // The investigation keeps its priority entry and so follows Urgent to the last rank.
        assertThat(reload(onUrgent.id()).priority()).isEqualTo(all.size());

        // A reprioritize request that leaves out one priority is refused as a whole.
        assertThatThrownBy(() -> priorities.updatePriorities(new PrioritizeRequest(reordered.subList(1, reordered.size()))))
                .isInstanceOf(BadRequestException.class);

        // Deleting Urgent clears the priority of investigations that had it and leaves the
        // remaining ranks as 1 through before.
        priorities.delete(urgent.id());
        assertThat(reload(onUrgent.id()).priority()).isNull();
        assertThat(priorities.getAll()).extracting(PriorityResponse::priority)
                .containsExactlyInAnyOrderElementsOf(java.util.stream.IntStream.rangeClosed(1, before).boxed().toList());
    }

    @Test
    void switchingAssignmentNotificationsKeepsTheRestOfTheStoredConfig() {
        final InvestigationService service = host.getInstance(InvestigationService.class);
        // A non-default value is stored first so the test can show it survives the notification
        // switch.
        service.updateConfig(service.getConfig().toBuilder().defaultPriorityId("000000000000000000000007").build());

        // Only the assignment notification flag changes; the rest of the stored config is kept.
        service.enableNotifications(false);

        final InvestigationsConfig stored = service.getConfig();
        assertThat(stored.enableAssignmentNotifications()).isFalse();
        assertThat(stored.defaultPriorityId()).isEqualTo("000000000000000000000007");
        // Restores the default config so later tests on the shared host do not see this test's
        // values.
        service.updateConfig(InvestigationsConfig.getDefault());
    }
}
