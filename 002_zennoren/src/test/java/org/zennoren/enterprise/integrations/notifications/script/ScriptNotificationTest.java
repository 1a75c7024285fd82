/*
 * Starts a host with the script notification and alarm callback registered and a temporary scripts
 * directory, then writes three small shell scripts into it. Tests reach the notification factory
 * and alarm callbacks through the injector, and the script invoker directly, checking argument
 * templating, standard input, path confinement, exit codes, timeouts, validation and refusal
 * without a licence. One test deletes the file its script writes, so a later check that no script
 * ran is not fooled by test order.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.enterprise.integrations.alarmcallbacks.script.ScriptAlarmCallback;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.license.LicensePluginModule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The script notification and the script alarm callback as the host joins them. */
class ScriptNotificationTest {
    @TempDir
    static Path dataDir;
    @TempDir
    static Path scriptsDir;

    private static HostInjector host;

    /** Registers the script notification and alarm callback as EnterpriseIntegrationsModule does. */
    static class ScriptModule extends PluginModule {
        @Override
        protected void configure() {
            addAlarmCallback(ScriptAlarmCallback.class);
            addNotificationType("script-notification-v1", ScriptEventNotificationConfig.class,
                    ScriptEventNotification.class, ScriptEventNotification.Factory.class,
                    "script-notification-v1", ScriptEventNotificationConfigEntity.class);
        }

        @Override
        public Set<? extends org.graylog2.plugin.PluginConfigBean> getConfigBeans() {
            return Set.of(new org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // integrations_scripts_dir is the root that script paths are resolved against and confined
        // to.
        host = new HostInjector(HostSettings.of(Map.of("root_password", "test-password", "http_port", "0",
                "data_dir", dataDir.toString(), "password_secret", "test-password-secret-0123456789",
                "integrations_scripts_dir", scriptsDir.toString())),
                List.of(new LicensePluginModule(), new ScriptModule()));
        host.start();
        // Writes its arguments and stdin to relative paths, so they land in the working directory
        // the invoker gives the script, which the tests read back from scriptsDir.
        script("record.sh", "echo \"$@\" > args.txt\ncat > stdin.txt\n");
        // Prints to stderr and exits with 3, both of which the error report must include.
        script("fail.sh", "echo broken >&2\nexit 3\n");
        // Runs longer than the 1000 timeout the tests set, so it should be terminated.
        script("slow.sh", "sleep 5\n");
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static void script(String name, String body) throws Exception {
        final Path script = scriptsDir.resolve(name);
        // The shebang is prepended so each body runs under /bin/sh.
        Files.writeString(script, "#!/bin/sh\n" + body);
        // Owner-only execute permission; this needs a POSIX file system.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
    }

    private static EventNotificationContext context(ScriptEventNotificationConfig config) {
        final EventDto event = new EventDto("01EVENT", "aggregation-v1", "def-1", Optional.empty(), Tools.nowUTC(), Tools.nowUTC(),
                Optional.empty(), Optional.empty(), Set.of(), Set.of(), "login failed", "host-a", List.of(), "", 2, true,
                Map.of(), Map.of(), Optional.empty(), Map.of(), Set.of());
        // The event definition titled "Brute force" and the notification id are what the argument
        // templates fill in.
        return EventNotificationContext.builder().notificationId("notification-1").notificationConfig(config).event(event)
                .eventDefinition(Optional.of(EventDefinitionDto.builder().id("def-1").title("Brute force").description("").build()))
                .build();
    }

    private static ScriptEventNotificationConfig config(String script) {
        // Each line of scriptArgs is one argument. For example, the two lines become "Brute force"
        // and "notification-1", which echo prints as "Brute force notification-1".
        return ScriptEventNotificationConfig.builder().scriptPath(script).scriptArgs("${event_definition_title}\n${notification_id}")
                .scriptSendStdin(true).scriptTimeout("1000").build();
    }

    @Test
    void theRegisteredNotificationRunsNoScriptWithoutALicense() throws Exception {
        // The "type" value picks the script config subtype during deserialization.
        final EventNotificationConfig config = host.getInstance(ObjectMapper.class).readValue("{\"type\":\"script-notification-v1\","
                + "\"script_path\":\"record.sh\",\"script_args\":\"x\",\"script_send_stdin\":false,\"script_timeout\":\"1000\"}", EventNotificationConfig.class);
        @SuppressWarnings("rawtypes")
        final Map<String, EventNotification.Factory> factories = host.getInjector()
                .getInstance(Key.get(new TypeLiteral<Map<String, EventNotification.Factory>>() {}));

        // Runs through the registered factory; with no licence, no script may run, so args.txt
        // must be absent.
        factories.get("script-notification-v1").create().execute(context((ScriptEventNotificationConfig) config));

        assertThat(config).isInstanceOf(ScriptEventNotificationConfig.class);
        assertThat(scriptsDir.resolve("args.txt")).doesNotExist();
    }

    @Test
    void theScriptGetsTheFilledInArgumentsAndTheEventOnStandardInput() throws Exception {
        // Called with an empty backlog, which shows up in the stdin JSON as "backlog":[].
        host.getInstance(ScriptInvoker.class).invokeScript(config("record.sh"), context(config("record.sh")), ImmutableList.of());

        assertThat(Files.readString(scriptsDir.resolve("args.txt"), StandardCharsets.UTF_8)).isEqualTo("Brute force notification-1\n");
        assertThat(Files.readString(scriptsDir.resolve("stdin.txt"), StandardCharsets.UTF_8))
                .contains("\"event_definition_id\":\"def-1\"").contains("\"message\":\"login failed\"").contains("\"backlog\":[]");
        // Removed so the no-licence test can still check that args.txt is absent, whichever order
        // the tests run in.
        Files.delete(scriptsDir.resolve("args.txt"));
    }

    @Test
    void scriptsOutsideTheScriptsDirectoryFailingOrTooSlowAreReported() {
        final ScriptInvoker invoker = host.getInstance(ScriptInvoker.class);

        // A path that climbs out of the scripts directory is refused as a configuration error.
        assertThatThrownBy(() -> invoker.invokeScript(config("../outside.sh"), context(config("../outside.sh")), List.of()))
                .isInstanceOf(ConfigurationException.class).hasMessageContaining("not within the scripts directory");
        assertThatThrownBy(() -> invoker.invokeScript(config("fail.sh"), context(config("fail.sh")), List.of()))
                .isInstanceOf(ScriptInvoker.ScriptInvocationException.class).hasMessageContaining("[3]").hasMessageContaining("broken");
        assertThatThrownBy(() -> invoker.invokeScript(config("slow.sh"), context(config("slow.sh")), List.of()))
                .isInstanceOf(ScriptInvoker.ScriptInvocationException.class).hasMessageContaining("terminated");
    }

    @Test
    void aConfigNeedsAScriptAndAPositiveTimeout() {
        // A present path with timeout "1000" passes validation.
        assertThat(config("record.sh").validate().failed()).isFalse();
        // A blank path and a zero timeout are the only errors; empty args and no stdin are
        // accepted.
        assertThat(ScriptEventNotificationConfig.builder().scriptPath(" ").scriptArgs("").scriptSendStdin(false)
                .scriptTimeout("0").build().validate().getErrors())
                .containsOnlyKeys("script_path", "script_timeout");
    }

    @Test
    void theAlarmCallbackChecksItsScriptAndRefusesToRunWithoutALicense() throws Exception {
        @SuppressWarnings("unchecked")
        final Set<Class<? extends AlarmCallback>> callbacks = host.getInjector()
                .getInstance(Key.get(new TypeLiteral<Set<Class<? extends AlarmCallback>>>() {}));
        // Takes the first registered callback class; ScriptModule registers exactly one.
        final AlarmCallback callback = host.getInjector().getInstance(callbacks.iterator().next());

        // checkConfiguration applies the same path confinement as the invoker.
        callback.initialize(new Configuration(Map.of("script_path", "../outside.sh")));
        assertThatThrownBy(callback::checkConfiguration).isInstanceOf(ConfigurationException.class);
        callback.initialize(new Configuration(Map.of("script_path", "record.sh")));
        callback.checkConfiguration();
        // The test passes nulls and still expects the licence refusal.
        assertThatThrownBy(() -> callback.call(null, null)).isInstanceOf(AlarmCallbackException.class).hasMessageContaining("license");
    }
}
