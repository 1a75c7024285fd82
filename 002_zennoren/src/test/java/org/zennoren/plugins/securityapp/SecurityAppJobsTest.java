/*
 * Starts one host for the whole class through SecurityAppTestHost, then tests the Security app in
 * two ways: HTTP calls to its REST jobs, and services taken straight from the host's injector. The
 * injector tests show what still works without a licence (stored security events, the installed
 * view and its search) and what stays off (risk scoring). Every request goes through send, which
 * adds Basic credentials, so a refusal is not caused by a missing login. All tests share the host,
 * so data saved by one test stays visible to the others until stopHost closes it.
 */
package org.zennoren.plugins.securityapp;

import org.apache.shiro.subject.Subject;
import org.graylog2.host.HostInjector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.views.search.db.SearchDbService;
import org.zennoren.plugins.views.search.views.ViewDTO;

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

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The Security app's REST jobs, served by the host with SecurityAppModule installed as the program
 * installs it. No licence is installed here, so each licensed job refuses with 402.
 */
class SecurityAppJobsTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    /**
     * One client is reused for every request. The version is fixed at HTTP/1.1, so the client
     * never tries an HTTP/2 upgrade against the host.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        // SecurityAppTestHost.start also calls host.start(), which the HTTP tests need so that
        // getBaseUri leads to a running server.
        host = SecurityAppTestHost.start(dataDir);
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The Basic scheme carries "user:password" in Base64. The password matches the
        // root_password that SecurityAppTestHost gives the host.
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        // The builder is only finished here, so callers pass an unbuilt builder and the header is
        // always added last. ofString reads the whole body as one String.
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder post(String path, String json) {
        // The paths the tests pass have no leading slash, so they rely on getBaseUri ending with
        // one. For example, base + "security_events/search".
        return HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    @Test
    void securityEventSearchNeedsASecurityLicence() throws Exception {
        // The body is an ordinary first-page search of 10 per page, so only the status and the
        // licence text in the answer are checked.
        final HttpResponse<String> response = send(post("security_events/search", "{\"page\":1,\"per_page\":10}"));

        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("Security license");
    }

    @Test
    void mitreCategoriesNeedASecurityLicence() throws Exception {
        // GET is the builder's default method, so this test and every other unbuilt builder here
        // without POST send GET requests.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "mitre/categories")));

        assertThat(response.statusCode()).isEqualTo(402);
    }

    @Test
    void eventProcedureListNeedsASecurityLicence() throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "event_procedures")));

        assertThat(response.statusCode()).isEqualTo(402);
    }

    @Test
    void eventsStayUnscoredWithoutALicence() throws Exception {
        // The modifier comes from the same injector as the REST jobs, so it sees the same missing
        // licence.
        final RiskScoreEventModifier modifier = host.getInstance(RiskScoreEventModifier.class);
        final Event event = new Event("event-1", "aggregation-v1", "definition-1", DateTime.now(DateTimeZone.UTC), "message");

        // The second argument is null. The test checks only that accept leaves the event's scores
        // empty.
        modifier.accept(EventWithContext.create(event), null);

        assertThat(event.getScores()).isEmpty();
        // Without a licence, the modifier also asks for no extra search types. This is checked
        // with a null argument too.
        assertThat(modifier.additionalSearchTypes(null)).isEmpty();
    }

    @Test
    void eventsAllStoredAsSecurityEventsAreListedWithoutSearchingTheEventsIndex() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // The id is fixed so that the lookup below can ask for exactly this event.
        final EventDto event = new EventDto("01JSTORED0000000000000000", "aggregation-v1", "definition-1", Optional.empty(), now, now,
                Optional.empty(), Optional.empty(), Set.of(), Set.of(), "login failed", "host-a", List.of(), "", 2, true,
                Map.of(), Map.of(), Optional.empty(), Map.of(), Set.of());
        // The event is written only to the security-event store, so the lookup below can find it
        // there and nowhere else.
        host.getInstance(DBSecurityEventService.class).save(SecurityEvent.create(event));
        // Every call on this Subject answers false, so any permission check made on it is refused.
        // Even so, the listing must still return the stored event.
        final Subject subject = (Subject) Proxy.newProxyInstance(Subject.class.getClassLoader(), new Class<?>[]{Subject.class},
                (proxy, method, args) -> false);

        // containsExactly allows this one id and nothing more, so no other stored event may turn
        // up in the result.
        assertThat(host.getInstance(SecurityEventService.class).getSecurityEvents(List.of(event.id()), subject))
                .extracting(SecurityEventResponse::eventId).containsExactly(event.id());
    }

    @Test
    void theShippedSecurityViewAndItsSearchAreInstalledAtStart() {
        // The view is looked up by a fixed id. orElseThrow fails the test if startup did not
        // install it.
        final ViewDTO view = host.getInstance(SecurityViewResolver.class).get("62150a7e0000000000000001").orElseThrow();

        assertThat(view.title()).isEqualTo("Security overview");
        // The view's searchId must also resolve in the search store, so an installed view cannot
        // point at a search that is absent.
        assertThat(host.getInstance(SearchDbService.class).get(view.searchId())).isPresent();
    }

    @Test
    void threatChainSummaryNeedsASecurityLicence() throws Exception {
        // The path ends with a slash after the event id, and the endpoint must still answer 402
        // for it.
        final HttpResponse<String> response = send(HttpRequest.newBuilder(
                URI.create(host.getBaseUri() + "threat_campaigns/summary_for_event/01JABCDEF0000000000000000/")));

        assertThat(response.statusCode()).isEqualTo(402);
    }
}
