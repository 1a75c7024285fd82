/*
 * One host, started once for the whole class and closed after it, serves every test. The HTTP test
 * calls the REST resources as admin with basic auth. The other tests take the database services
 * from the injector and check validation on save, uniqueness, reference resolution and paging. The
 * host and its database are shared, so records one test saves can be seen by the others. The
 * paging test allows for this by comparing its total with streamAll rather than with a fixed
 * number.
 */
package org.zennoren.plugins.contentui;

import com.mongodb.MongoException;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.license.LicensePluginModule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The content UI module installed with the licence module, as the program joins them. */
class EnterpriseContentUiModuleTest {
    @TempDir
    static Path dataDir;

    private static HostInjector host;
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startHost() {
        host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789")),
                List.of(new LicensePluginModule(), new EnterpriseContentUiModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * Encodes admin with the configured root_password as a Basic header; the path is appended to
     * getBaseUri as given, so callers pass it without a leading slash.
     */
    private static HttpResponse<String> get(String path) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + path))
                .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void resourcesRefuseWithoutASecurityLicence() throws Exception {
        // No licence is installed in this host, so each of the four resources must answer 402 with
        // the Security licence message; as(path) names the failing path in the assertion message.
        for (String path : List.of("indicator_template", "summary_templates/ui_mapping", "event_type_category/ui_mapping", "external_actions")) {
            final HttpResponse<String> response = get(path);

            assertThat(response.statusCode()).as(path).isEqualTo(402);
            assertThat(response.body()).as(path).contains("A valid Security license was not found");
        }
    }

    @Test
    void externalActionOfAnUnlistedTypeIsNotSaved() {
        final ExternalActionDbService service = host.getInstance(ExternalActionDbService.class);
        final ExternalAction.Builder action = ExternalAction.builder().actionId("whois").title("Whois")
                .fieldNames(List.of("source_ip")).options(ExternalAction.Options.create("https://example.org/?q={value}"));

        // The type must match a listed value in its exact case: "HTTP-GET" is refused and
        // "http-get" is accepted. The builder is reused and type() overwrites the value. The
        // refused save must leave nothing stored under "whois".
        assertThatThrownBy(() -> service.save(action.type("HTTP-GET").build())).isInstanceOf(IllegalArgumentException.class);
        assertThat(service.findByActionId("whois")).isEmpty();

        final ExternalAction saved = service.save(action.type("http-get").build());
        assertThat(service.findByActionId("whois")).contains(saved);
        // The action is deleted so it does not stay in the shared database for the other tests.
        service.delete(saved);
    }

    @Test
    void categoryAndSubCategoryAreUnique() {
        final EventTypeCategoryDbService service = host.getInstance(EventTypeCategoryDbService.class);
        // Uniqueness covers the category and subCategory pair. Saving the same pair again fails
        // with a duplicate-key MongoException, while changing only subCategory to "logoff" saves.
        final EventTypeCategory category = EventTypeCategory.Builder.builder().title("Logon").category("auth").subCategory("logon").build();
        final EventTypeCategory saved = service.save(category);

        assertThatThrownBy(() -> service.save(category))
                .isInstanceOf(MongoException.class)
                .satisfies(e -> assertThat(MongoUtils.isDuplicateKeyError((MongoException) e)).isTrue());
        service.save(category.toBuilder().subCategory("logoff").build());
        // Page 1 with size 10, sorted by category, holds the two records saved here. Only the
        // first is deleted afterwards, so the "logoff" record stays in the shared database.
        assertThat(service.findAll(1, 10, EventTypeCategory.FLD_CATEGORY)).hasSize(2);
        service.delete(saved);
    }

    @Test
    void indicatorTemplateReferencesMustResolve() {
        final IndicatorTemplateDbService service = host.getInstance(IndicatorTemplateDbService.class);
        service.save(IndicatorTemplate.Builder.builder().type("severity").title("Severity").indicator("level").build());

        // A string that does not look like a reference passes unchecked. A string of the form
        // indicatorTemplate.<type> must name a saved type: "severity" was saved just above, and
        // "missing" was not.
        service.assertValidTemplateReference("not a reference");
        service.assertValidTemplateReference("indicatorTemplate.severity");
        assertThatThrownBy(() -> service.assertValidTemplateReference("indicatorTemplate.missing"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("'missing' does not exist");
    }

    @Test
    void summaryTemplateReferenceIsReplacedByItsSummary() {
        final MessageSummaryTemplateDbService service = host.getInstance(MessageSummaryTemplateDbService.class);
        service.save(MessageSummaryTemplate.Builder.builder().templateId("login").title("Login").summary("${user} logged in").build());
        final EventTypeCategory.Builder category = EventTypeCategory.Builder.builder().title("t").category("c").subCategory("s");

        // summaryTemplate.login resolves to the stored summary, while an unknown id or plain text
        // comes back unchanged.
        assertThat(service.getSummaryTemplate(category.summaryTemplate("summaryTemplate.login").build())).isEqualTo("${user} logged in");
        assertThat(service.getSummaryTemplate(category.summaryTemplate("summaryTemplate.unknown").build())).isEqualTo("summaryTemplate.unknown");
        assertThat(service.getSummaryTemplate(category.summaryTemplate("plain text").build())).isEqualTo("plain text");
    }

    @Test
    void pagesAreSortedAndCounted() {
        final MessageSummaryTemplateDbService service = host.getInstance(MessageSummaryTemplateDbService.class);
        // The templates are saved out of order with the titles "0 p3", "0 p1" and "0 p2". Sorted
        // by title, page 2 of size 1 is "0 p2". The "Login" template another test may have saved
        // sorts after every title starting with "0", so it cannot shift this page.
        for (String id : List.of("p3", "p1", "p2")) {
            service.save(MessageSummaryTemplate.Builder.builder().templateId(id).title("0 " + id).summary(id).build());
        }

        final PaginatedList<MessageSummaryTemplate> second = service.findAll(2, 1, MessageSummaryTemplate.FLD_TITLE);
        assertThat(second).extracting(MessageSummaryTemplate::templateId).containsExactly("p2");
        assertThat(second.pagination().total()).isEqualTo(service.streamAll().count());
    }
}
