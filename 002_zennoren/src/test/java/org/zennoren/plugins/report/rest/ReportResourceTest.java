/*
 * Starts one host for the whole class with the licence, files, report and widget-export modules,
 * then calls the report endpoints over real HTTP as the admin user. Each request goes through
 * send, which adds Basic authentication; the tests check the status code and the JSON text of the
 * reply. Some tests first store searches and views directly through the host's injected services,
 * so the endpoints have data to read. No licence is installed, so licensed endpoints answer 402
 * while configuration and widget listing still work. The last test calls ReportHistoryResource
 * directly with a hand-built SearchUser to check that a missing permission is refused.
 */
package org.zennoren.plugins.report.rest;

import org.bson.types.ObjectId;
import org.graylog2.host.HostInjector;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import jakarta.ws.rs.ForbiddenException;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.SearchDomain;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchtypes.MessageList;
import org.zennoren.plugins.views.search.views.UnknownWidgetConfigDTO;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;
import org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.files.FilesModule;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;
import org.zennoren.plugins.widgetexport.WidgetExportModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The report resources, served over HTTP by the host with the report modules installed as the program does. */
class ReportResourceTest {
    /**
     * JUnit creates this once for the class, and it must be static so that startHost can hand it
     * to the host as its data directory.
     */
    @TempDir
    static Path dataDir;

    /**
     * Shared by every test, so stored data accumulates; each test uses fresh ObjectIds to keep its
     * records apart.
     */
    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1, so the client does not try HTTP/2 against the host.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // With http_port 0 the host picks a free port, and getBaseUri gives the address that tests
        // append paths to. root_password must stay equal to the password that send encodes.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new FilesModule(), new ReportModule(), new WidgetExportModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        // Runs once after all tests and shuts down the shared host.
        host.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The user name is admin and the password is the root password given to the host; changing
        // one requires changing the other.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void editsTheReportingConfiguration() throws Exception {
        // PUT stores both settings, and the GET that follows shows they were persisted rather than
        // just echoed back.
        final HttpResponse<String> edited = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config"))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString("{\"maximum_history_size\": 2048, \"message_list_widget_limit\": 50}")));
        assertThat(edited.statusCode()).isEqualTo(200);

        final HttpResponse<String> read = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "config")));
        assertThat(read.statusCode()).isEqualTo(200);
        // The expected text has no space after each colon, so the match depends on the host
        // writing compact JSON.
        assertThat(read.body()).contains("\"maximum_history_size\":2048").contains("\"message_list_widget_limit\":50");
    }

    @Test
    void refusesReportsWithoutALicence() throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "reports")));

        // 402 Payment Required is the answer because the host runs without a licence.
        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("Reporting functionality is disabled due to missing license!");
    }

    @Test
    void listsTheDashboardWidgetsWithTheirEligibilityForReports() throws Exception {
        // Stores a search whose query q1 holds message list st1, then a dashboard named Ops that
        // points to it.
        final String searchId = new ObjectId().toHexString();
        final MessageList messages = new MessageList("st1", Optional.empty(), 10, 0);
        host.getInstance(SearchDomain.class).save(new Search(searchId,
                Set.of(new Query("q1", ElasticsearchQueryString.of("*"), RelativeRange.create(300), Set.of(), Set.of(messages))),
                Set.of(), "admin"));
        // w1 is a message-table widget that the view state maps to search type st1 and titles
        // Errors. w2 has an unknown config and no search-type mapping, and it is expected to be
        // listed as not eligible.
        final WidgetDTO table = new WidgetDTO("w1", "messages", Optional.empty(), List.of(), Optional.empty(), Set.of(),
                new MessageListConfigDTO(new LinkedHashSet<>(List.of("message"))));
        final WidgetDTO logs = new WidgetDTO("w2", "logs", Optional.empty(), List.of(), Optional.empty(), Set.of(), new UnknownWidgetConfigDTO());
        host.getInstance(ViewService.class).save(new ViewDTO(new ObjectId().toHexString(), ViewDTO.Type.DASHBOARD, "Ops", searchId,
                Optional.of("admin"),
                Map.of("q1", new ViewStateDTO(Optional.of("Page"), Set.of(table, logs), Map.of("w1", Set.of("st1")),
                        new ViewStateDTO.Titles(Map.of("w1", "Errors")), Map.of())),
                DateTime.now(DateTimeZone.UTC)));

        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "widgets")));

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"title\":\"Ops\"").contains("\"title\":\"Errors\"");
        // [^}]* keeps the match inside one widget's JSON object, so the id and the eligible flag
        // must belong to the same entry.
        assertThat(response.body()).containsPattern("\"id\":\"w1\"[^}]*\"eligible\":true");
        assertThat(response.body()).containsPattern("\"id\":\"w2\"[^}]*\"eligible\":false");
    }

    @Test
    void runsADashboardWidgetUpToTheSearchServerButNotAWidgetOfASavedSearch() throws Exception {
        final String searchId = new ObjectId().toHexString();
        host.getInstance(SearchDomain.class).save(new Search(searchId,
                Set.of(new Query("q1", ElasticsearchQueryString.of("*"), RelativeRange.create(300), Set.of(),
                        Set.of(new MessageList("st1", Optional.empty(), 10, 0)))),
                Set.of(), "admin"));
        final WidgetDTO table = new WidgetDTO("w1", "messages", Optional.empty(), List.of(), Optional.empty(), Set.of(),
                new MessageListConfigDTO(new LinkedHashSet<>()));
        // One state serves both views, so the two requests below differ only in the view type.
        final Map<String, ViewStateDTO> state = Map.of("q1", new ViewStateDTO(Optional.empty(), Set.of(table),
                Map.of("w1", Set.of("st1")), null, null));
        final String dashboardId = new ObjectId().toHexString();
        final String savedSearchId = new ObjectId().toHexString();
        final ViewService views = host.getInstance(ViewService.class);
        views.save(new ViewDTO(dashboardId, ViewDTO.Type.DASHBOARD, "Ops", searchId, Optional.empty(), state, DateTime.now(DateTimeZone.UTC)));
        views.save(new ViewDTO(savedSearchId, ViewDTO.Type.SEARCH, "Search", searchId, Optional.empty(), state, DateTime.now(DateTimeZone.UTC)));

        // For the dashboard the widget is actually run. With no search server configured, the host
        // replies 200 with that message in the body, which shows the request got as far as the
        // search.
        final HttpResponse<String> dashboard = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "widgets/" + dashboardId + "/w1/value"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}")));
        assertThat(dashboard.statusCode()).isEqualTo(200);
        assertThat(dashboard.body()).contains("No search server configured");

        final HttpResponse<String> savedSearch = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "widgets/" + savedSearchId + "/w1/value"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}")));
        // The same widget inside a saved search is answered with 404, so widget values are served
        // only for dashboards.
        assertThat(savedSearch.statusCode()).isEqualTo(404);
    }

    @Test
    void theReportUserIsAViewsManagerAfterTheStart() throws Exception {
        // The plugin configuration names the user that reports run as; once the host has started,
        // that user must hold the Views Manager role.
        final String reportUser = host.getInstance(ReportPluginConfiguration.class).getUser();

        assertThat(host.getInstance(UserService.class).load(reportUser).getRoleIds())
                .contains(host.getInstance(RoleService.class).load("Views Manager").getId());
    }

    @Test
    void widgetDetailsSkipAWidgetWhoseDashboardIdIsMalformed() throws Exception {
        // A dashboard id that is not a valid ObjectId is skipped instead of failing the request,
        // which leaves status 200 with an empty widget list.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "widgets/details"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("[{\"dashboard_id\":\"not-an-id\",\"dashboard_widget_id\":\"w1\"}]")));

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"widgets\":[]");
    }

    @Test
    void widgetExportIsServedAndRefusedWithoutALicence() throws Exception {
        // The widget-export endpoint is reachable through the host and, without a licence, answers
        // 402.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "widgetexport/export"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{}")));

        assertThat(response.statusCode()).isEqualTo(402);
    }

    @Test
    void aUserWhoMayReadButNotDownloadAReportIsRefusedItsAssets() {
        // Only id and name are supplied; all permission decisions come from the SearchUser built
        // below.
        final org.graylog2.plugin.database.users.User user = new org.graylog2.plugin.database.users.User() {
            @Override
            public String getId() {
                return "reader";
            }

            @Override
            public String getName() {
                return "reader";
            }
        };
        // The first check allows every plain permission. The second allows every id-scoped
        // permission except report:download, so this user may read reports but not download them.
        final SearchUser reader = new SearchUser(user, permission -> true, (permission, id) -> !permission.equals("report:download"), null, Map.of());
        final ReportHistoryResource history = host.getInstance(ReportHistoryResource.class);
        final String reportId = new ObjectId().toHexString();
        final String jobId = new ObjectId().toHexString();

        // The ids are random, so the refusal comes from the missing permission and not from stored
        // data; both the final asset and the asset of attempt 1 are refused.
        assertThrows(ForbiddenException.class, () -> history.downloadAsset(reportId, jobId, reader));
        assertThrows(ForbiddenException.class, () -> history.downloadAttemptAsset(reportId, jobId, 1, reader));
    }
}
