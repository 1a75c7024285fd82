/*
 * Starts one host with the licence and search-filter modules and no licence, then exercises search
 * filters through its HTTP API as admin and through services taken from its injector. Filters are
 * saved straight through SearchFilterService, because creating one over HTTP answers 402 without a
 * licence. The host, its data directory and every stored filter are shared by all tests in the
 * class. Lists are therefore checked with contains where they can be. The tests cover listing,
 * lookup, paginated search, re-fetching used filters, usage counts, and what deleting a filter
 * does to the dashboards that reference it.
 */
package org.zennoren.plugins.searchfilters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.Search;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.model.InlineQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.ReferencedQueryStringSearchFilter;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.zennoren.plugins.views.search.views.ViewService;
import org.zennoren.plugins.views.search.views.ViewStateDTO;
import org.zennoren.plugins.views.search.views.WidgetDTO;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

/** Search filters served over HTTP by the host with the module installed as the program does (no licence installed). */
class SearchFiltersModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * Pinned to HTTP/1.1, so plain http requests to the host are sent without an HTTP/2 upgrade
     * attempt.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper mapper = new ObjectMapper();

    @BeforeAll
    static void startHost() {
        // Port 0 lets the host bind any free port, read back through getBaseUri. Paths are
        // appended to that URI without a leading slash. The root_password here is the password
        // send puts into its Basic credentials.
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new SearchFiltersModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Basic credentials are the base64 of "user:password". If this password stopped matching
        // root_password in startHost, every request would fail authentication instead of reaching
        // the filter endpoints.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path)));
    }

    /**
     * Saves through the service because the unlicensed host refuses creation over HTTP. The id
     * comes from the returned filter.
     */
    private static SearchFilter stored(String title, String queryString) {
        return host.getInstance(SearchFilterService.class).save(new SearchFilter(null, title, null, queryString, null));
    }

    @Test
    void createRefusesWithoutLicenceAndTheListAnswers() throws Exception {
        final HttpResponse<String> created = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "search_filters"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"entity\":{\"title\":\"Errors\",\"queryString\":\"level:3\"}}")));
        // Creating over HTTP without a licence is refused with 402, while the reads below still
        // succeed.
        assertThat(created.statusCode()).isEqualTo(402);

        final SearchFilter filter = stored("Only errors", "level:3");
        final HttpResponse<String> list = get("search_filters");
        assertThat(list.statusCode()).isEqualTo(200);
        final List<String> ids = new ArrayList<>();
        // The list body is a JSON array of filters. Only their ids are collected, and contains is
        // used because other tests store filters in the same host.
        mapper.readTree(list.body()).forEach(node -> ids.add(node.get("id").asText()));
        assertThat(ids).contains(filter.id());

        final JsonNode single = mapper.readTree(get("search_filters/" + filter.id()).body());
        assertThat(single.get("queryString").asText()).isEqualTo("level:3");
        assertThat(single.get("scope").asText()).isEqualTo("DEFAULT");
    }

    @Test
    void pageMatchesTheQueryAgainstTitleOrQueryString() throws Exception {
        stored("Firewall drops", "action:drop");
        stored("Logins", "event:authentication_firewall");
        stored("Unrelated", "x:y");

        // "firewall" matches the first filter's title and the second one's query string but
        // nothing in the third. Sorted by title ascending, that gives the two titles in that order
        // and a total of 2. The exact order and count only hold while no other test in this class
        // stores a filter mentioning firewall.
        final JsonNode page = mapper.readTree(get("search_filters/paginated?query=firewall&sort=title&order=asc").body());

        final List<String> titles = new ArrayList<>();
        page.get("filters").forEach(node -> titles.add(node.get("title").asText()));
        assertThat(titles).containsExactly("Firewall drops", "Logins");
        assertThat(page.get("total").asLong()).isEqualTo(2);
    }

    @Test
    void malformedQueryEncodingIsABadRequest() throws Exception {
        // URLEncoder sends "50%" as "50%25". Once decoded, the value still holds a percent sign
        // without two hex digits after it, and the endpoint answers that with 400.
        final HttpResponse<String> response = get("search_filters/paginated?query=" + URLEncoder.encode("50%", StandardCharsets.UTF_8));

        assertThat(response.statusCode()).isEqualTo(400);
    }

    @Test
    void unknownFilterIsNotFound() throws Exception {
        // An id that no test ever stores answers 404.
        assertThat(get("search_filters/5f0000000000000000000000").statusCode()).isEqualTo(404);
    }

    @Test
    void reFetchRefreshesReferencesKeepsFlagsAndLeavesOthers() {
        final SearchFilter filter = stored("Current title", "current:query");
        // References a stored filter but carries an old title and query. The fifth argument is the
        // negation flag, which must survive the refresh.
        final UsedSearchFilter staleReference = new ReferencedQueryStringSearchFilter(filter.id(), "Old title", null, "old:query", true, false);
        // References an id with no stored filter, so reFetch has nothing to refresh it from and
        // must return it unchanged.
        final UsedSearchFilter danglingReference = new ReferencedQueryStringSearchFilter("5f0000000000000000000001", "Gone", null, "gone:1", false, false);
        final UsedSearchFilter inline = new InlineQueryStringSearchFilter(null, "Inline", null, "inline:1", false, true);

        // Results keep the input order, which the index-based assertions below depend on.
        final List<UsedSearchFilter> result = host.getInstance(SearchFiltersReFetcher.class)
                .reFetch(List.of(staleReference, danglingReference, inline));

        assertThat(result.get(0).title()).isEqualTo("Current title");
        assertThat(result.get(0).queryString()).isEqualTo("current:query");
        assertThat(result.get(0).negation()).isTrue();
        assertThat(result.get(1)).isEqualTo(danglingReference);
        assertThat(result.get(2)).isEqualTo(inline);
    }

    /** A saved search (with its view) whose only query uses the given filters. */
    private static Search savedSearchUsing(List<UsedSearchFilter> filters) {
        // The search's only query, q1, carries the filters. Saving a SEARCH view over it is what
        // the usage summary later counts under SEARCH.
        final Search search = host.getInstance(SearchDbService.class).save(new Search(null,
                Set.of(new Query("q1", null, null, Set.of(), Set.of(), filters)), Set.of(), "admin"));
        host.getInstance(ViewService.class).save(new ViewDTO(null, ViewDTO.Type.SEARCH, "Saved search", search.id(),
                Optional.of("admin"), Map.of(), null));
        return search;
    }

    private static SearchUser searchUser(boolean mayEditViews) {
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
        // Grants every permission, and every id-scoped permission except those ending in ":edit"
        // unless mayEditViews is set. Deleting a filter uses these rights to choose between
        // dropping and inlining its references.
        return new SearchUser(user, permission -> true, (permission, id) -> mayEditViews || !permission.endsWith(":edit"), null, Map.of());
    }

    @Test
    void usageSummaryCountsSavedSearchesUsingTheFilter() throws Exception {
        final SearchFilter filter = stored("Used", "used:1");
        // toUsedSearchFilter(false, false) references the stored filter with both flags off.
        savedSearchUsing(List.of(filter.toUsedSearchFilter(false, false)));

        final JsonNode summary = mapper.readTree(get("search_filters_usage/summary/" + filter.id()).body()).get("summary");

        final Map<String, Integer> usages = new java.util.HashMap<>();
        // Summary entries are keyed by view type, and containsEntry tolerates counts for other
        // types left by other tests.
        summary.forEach(node -> usages.put(node.get("type").asText(), node.get("usages").asInt()));
        assertThat(usages).containsEntry("SEARCH", 1);
    }

    /** A dashboard with one page holding one widget that uses the given filters. */
    private static ViewDTO dashboardUsing(List<UsedSearchFilter> filters) {
        // Widget w1 is the only carrier of the filters. The page is keyed by q1 in the view state,
        // and the search id is just a fixed string.
        final WidgetDTO widget = new WidgetDTO("w1", "messages", Optional.empty(), filters, Optional.empty(), Set.of(), null);
        final ViewStateDTO page = new ViewStateDTO(Optional.empty(), Set.of(widget), Map.of(), new ViewStateDTO.Titles(Map.of("w1", "Widget")), Map.of());
        return host.getInstance(ViewService.class).save(new ViewDTO(null, ViewDTO.Type.DASHBOARD, "Dashboard", "search-1",
                Optional.of("admin"), Map.of("q1", page), null));
    }

    private static List<UsedSearchFilter> widgetFiltersOf(ViewDTO view) {
        // Reloads the view from ViewService, so the assertions see what the deletion wrote rather
        // than the object returned on save.
        return host.getInstance(ViewService.class).get(view.id()).orElseThrow().findWidgetById("w1").orElseThrow().filters();
    }

    @Test
    void deletingAFilterDropsOrInlinesItsReferencesByTheUsersRights() {
        final SearchFilterService service = host.getInstance(SearchFilterService.class);
        final SearchFilter kept = stored("Kept", "kept:1");
        final SearchFilter dropped = stored("Dropped", "dropped:1");
        final SearchFilter inlined = stored("Inlined", "inlined:1");
        // The widget starts with two references: one to the filter about to be deleted and one to
        // the filter that stays.
        final ViewDTO editable = dashboardUsing(List.of(dropped.toUsedSearchFilter(true, false), kept.toUsedSearchFilter(false, false)));

        assertThat(service.delete(dropped.id(), searchUser(true))).isTrue();
        // With edit rights the deleted filter's reference is removed from the widget, and the kept
        // one remains alone.
        assertThat(widgetFiltersOf(editable)).extracting(UsedSearchFilter::id).containsExactly(kept.id());

        // toUsedSearchFilter(true, false) sets negation, which the inlined copy must keep.
        final ViewDTO readOnly = dashboardUsing(List.of(inlined.toUsedSearchFilter(true, false)));
        // Without ":edit" on the view, the reference is not removed. It is replaced by an inline
        // filter holding the deleted filter's query string and negation.
        assertThat(service.delete(inlined.id(), searchUser(false))).isTrue();
        assertThat(widgetFiltersOf(readOnly)).singleElement()
                .isInstanceOf(InlineQueryStringSearchFilter.class)
                .satisfies(f -> {
                    assertThat(f.queryString()).isEqualTo("inlined:1");
                    assertThat(f.negation()).isTrue();
                });
        // The filter is deleted in both cases. Only the read-only dashboard keeps its query, as an
        // inline copy.
        assertThat(service.get(inlined.id())).isEmpty();
    }
}
