package org.zennoren.enterprise.integrations;

import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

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

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.lookup.LookupDataAdapter;
import org.graylog2.plugin.outputs.MessageOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.enterprise.integrations.outputs.forwarder.ForwarderOutput;
import org.zennoren.enterprise.integrations.outputs.journaled.TCPOutput;
import org.zennoren.events.notifications.EventNotification;

import static org.assertj.core.api.Assertions.assertThat;

/** The integrations plug-in as the host loads it: found through META-INF/services, its module installed with all its parts. */
class EnterpriseIntegrationsPluginTest {
    @TempDir
    Path dataDir;

    @Test
    void thePluginInstallsTheModuleWithAllItsParts() throws Exception {
        // every plug-in of the services file loads; the flags are those of stubs/host.conf
        final HostSettings settings = HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789",
                "report_check_binaries_on_startup", "false", "threat_coverage", "on", "data_lake_search", "on",
                "external_data_lake_search", "on"));
        final List<Module> modules = HostInjector.loadPluginModules(settings);
        assertThat(modules).hasAtLeastOneElementOfType(EnterpriseIntegrationsModule.class);

        try (HostInjector host = new HostInjector(settings, modules)) {
            host.start();

            assertThat(host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, MessageOutput.Factory2<? extends MessageOutput>>>() {})))
                    .containsKeys(TCPOutput.class.getName(), ForwarderOutput.class.getName());
            assertThat(host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, LookupDataAdapter.Factory>>() {})))
                    .containsKeys("LDAP", "GreyNoise Lookup [Enterprise]", "urlhaus", "threatfox");
            assertThat(host.getInjector().getInstance(Key.get(new TypeLiteral<Map<String, EventNotification.Factory>>() {})))
                    .containsKey("script-notification-v1");
            assertThat(host.getInjector().getInstance(Key.get(new TypeLiteral<Set<Class<? extends AlarmCallback>>>() {})))
                    .contains(ScriptAlarmCallback.class);

            final String auth = Base64.getEncoder().encodeToString("admin:test-password".getBytes(StandardCharsets.UTF_8));
            final HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                    .send(HttpRequest.newBuilder(URI.create(host.getBaseUri() + "plugins/org.zennoren.enterprise.integrations/f5networks/content_types"))
                            .header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofString());
            assertThat(response.statusCode()).isEqualTo(200);
        }
    }
}
