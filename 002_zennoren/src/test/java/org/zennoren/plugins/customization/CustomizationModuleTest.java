/*
 * One host with the licence and customization modules serves the whole class. Before each test the
 * customization_data collection is emptied, so stored themes never carry over from one test to the
 * next. The tests check the licence refusal of the theme resource over HTTP and the roles the
 * migrations write at start. They also check how ThemeOverrideDataService combines a default theme
 * with a custom one, and that a welcome page update keeps the feed URLs stored in the cluster
 * config.
 */
package org.zennoren.plugins.customization;

import com.mongodb.client.model.Filters;
import org.bson.Document;
import org.graylog2.database.MongoConnection;
import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.web.customization.Config;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.customization.storage.ThemeOverrideDataService;
import org.zennoren.plugins.customization.welcome.WelcomePageResource;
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
import java.util.Optional;

import static org.assertj.core.api.Assertions.assertThat;

/** The customization module installed in the host as the program does, with the licence module. */
class CustomizationModuleTest {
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
                List.of(new LicensePluginModule(), new CustomizationModule()));
        host.start();
    }

    @AfterAll
    static void stopHost() {
        host.close();
    }

    /**
     * The theme tests depend on exactly which default and custom themes are stored; an empty
     * Document matches every record, so deleteMany clears them all.
     */
    @BeforeEach
    void emptyStorage() {
        host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("customization_data").deleteMany(new Document());
    }

    /**
     * Adds admin basic auth to any request builder; a builder with no method set sends GET.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
        return client.send(request.header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void themeResourceRefusesWithoutLicence() throws Exception {
        final HttpResponse<String> response = send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "theme")));

        // No licence is installed, so the theme resource answers 402 with the Enterprise message.
        assertThat(response.statusCode()).isEqualTo(402);
        assertThat(response.body()).contains("A valid Enterprise license is required in order to use the Theme Customizer");
    }

    @Test
    void migrationsCreateTheThemeRoles() {
        final Document editor = host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("roles")
                .find(Filters.eq("name", "Theme Override Editor")).first();

        assertThat(editor).isNotNull();
        // The editor role must hold exactly the read and update theme permissions, in any order
        // and with nothing more.
        assertThat(editor.getList("permissions", String.class))
                .containsExactlyInAnyOrder("customization:theme:read", "customization:theme:update");
    }

    @Test
    void migrationsCreateTheCustomNotificationRoles() {
        final Document viewer = host.getInstance(MongoConnection.class).getMongoDatabase().getCollection("roles")
                .find(Filters.eq("name", "Custom Notification Viewer")).first();

        assertThat(viewer).isNotNull();
        assertThat(viewer.getList("permissions", String.class)).containsExactly("customization:notification:read");
    }

    @Test
    void customThemeWinsAndDefaultFillsTheGaps() throws Exception {
        final ThemeOverrideDataService service = host.getInstance(ThemeOverrideDataService.class);
        // The save with true acts as the fallback and the one with false as the override. Worked
        // through: the default is mode dark with primary blue and secondary grey, and the custom
        // theme is mode light with primary red. get() gives mode light with primary red and
        // secondary grey, so the two are merged key by key, inside nested maps too.
        service.save(Map.of("mode", "dark", "colors", Map.of("primary", "blue", "secondary", "grey")), "admin", true);
        service.save(Map.of("mode", "light", "colors", Map.of("primary", "red")), "admin", false);

        assertThat(service.get()).isEqualTo(Map.of("mode", "light", "colors", Map.of("primary", "red", "secondary", "grey")));
    }

    @Test
    void savingACustomThemeReplacesTheOldOneAndDeleteKeepsTheDefault() throws Exception {
        final ThemeOverrideDataService service = host.getInstance(ThemeOverrideDataService.class);
        service.save(Map.of("mode", "dark"), "admin", true);
        service.save(Map.of("mode", "light"), "admin", false);
        // A second custom save replaces the first instead of merging with it, so get() shows
        // "blue" and "light" is gone.
        service.save(Map.of("mode", "blue"), "admin", false);

        assertThat(service.get()).isEqualTo(Map.of("mode", "blue"));

        // delete(false) removes only the custom theme; the default stays and is what get() returns
        // afterwards.
        service.delete(false);

        assertThat(service.onlyDefaultThemeExists()).isTrue();
        assertThat(service.get()).isEqualTo(Map.of("mode", "dark"));
    }

    @Test
    void welcomeUpdateKeepsTheStoredFeedUrls() {
        final ClusterConfigService clusterConfig = host.getInstance(ClusterConfigService.class);
        // The stored welcome config has a news item that is enabled with a feed URL, and no
        // releases item at all.
        clusterConfig.write(Config.empty().withWelcome(new Config.Welcome(
                Optional.of(new Config.Welcome.WelcomeItem(Optional.of(true), Optional.of("https://news.example/feed"))),
                Optional.empty())));

        // Judged by the assertions, the first argument sets news to disabled and the second sets
        // releases to enabled. The news URL survives the update, and releases gets no URL because
        // none was stored.
        host.getInstance(WelcomePageResource.class).update(false, true);

        final Config.Welcome welcome = clusterConfig.get(Config.class).welcome().orElseThrow();
        assertThat(welcome.news().orElseThrow())
                .isEqualTo(new Config.Welcome.WelcomeItem(Optional.of(false), Optional.of("https://news.example/feed")));
        assertThat(welcome.releases().orElseThrow())
                .isEqualTo(new Config.Welcome.WelcomeItem(Optional.of(true), Optional.empty()));
    }
}
