/*
 * Runs a notification's script in a fixed order. resolveScript checks the path and the timeout is
 * parsed. notificationData then builds one map that fills the argument placeholders through the
 * template engine and, when enabled, is written as JSON to standard input. Commons Exec runs the
 * script under a watchdog. A bad path or timeout throws ConfigurationException before anything
 * runs, while a timeout or non-zero exit becomes ScriptInvocationException.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.floreysoft.jmte.Engine;
import com.google.common.base.Splitter;
import com.google.common.primitives.Ints;
import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.events.notifications.EventNotificationContext;

/**
 * Runs the script of a script notification for an event. The script must be an executable file
 * inside the scripts directory. Its arguments are the configured ones with ${...} placeholders
 * filled from the event; on request the event, its definition and the backlog are sent as JSON on
 * standard input. Only PATH is passed in the environment; the working directory is the script's.
 */
public class ScriptInvoker {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptInvoker.class);
    /**
     * Arguments are split on whitespace and line breaks before templating, so a placeholder whose
     * value holds spaces still stays one argument.
     */
    private static final String SPACE_LINE_BREAK_PATTERN = "\\s|\\r\\n|\\n";
    private static final String PATH = "PATH";

    /** The script ran and failed: a non-zero exit value or a timeout. */
    public static class ScriptInvocationException extends Exception {
        public ScriptInvocationException(String message) {
            super(message);
        }
    }

    private final EnterpriseIntegrationsPluginConfiguration pluginConfiguration;
    private final ObjectMapper objectMapper;
    private final Engine templateEngine;

    @Inject
    public ScriptInvoker(EnterpriseIntegrationsPluginConfiguration pluginConfiguration,
                         ObjectMapper objectMapper,
                         Engine templateEngine) {
        this.pluginConfiguration = pluginConfiguration;
        this.objectMapper = objectMapper;
        this.templateEngine = templateEngine;
    }

    public void invokeScript(ScriptEventNotificationConfig config, EventNotificationContext ctx, List<MessageSummary> backlog)
            throws ConfigurationException, ScriptInvocationException, IOException {
        final Path script = resolveScript(config.scriptPath());
        // Same rule as validate, checked again here before the script is run.
        final Integer timeout = Ints.tryParse(config.scriptTimeout().trim());
        if (timeout == null || timeout <= 0) {
            throw new ConfigurationException("The script timeout [" + config.scriptTimeout() + "] is not a positive number of milliseconds.");
        }

        final Map<String, Object> data = notificationData(ctx, backlog);
        final CommandLine commandLine = new CommandLine(script.toString());
        // "--title ${event_definition_title}" gives two arguments, the second filled from the
        // data. Passing false keeps Commons Exec from adding quotes.
        Splitter.onPattern(SPACE_LINE_BREAK_PATTERN).trimResults().omitEmptyStrings().splitToList(config.scriptArgs())
                .forEach(arg -> commandLine.addArgument(templateEngine.transform(arg, data), false));

        // Without stdin the stream handler gets null input, so no JSON is written.
        final ByteArrayInputStream stdin = config.scriptSendStdin()
                ? new ByteArrayInputStream(toJson(data).getBytes(StandardCharsets.UTF_8)) : null;
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // Kills the process after timeout milliseconds; 10000 gives ten seconds.
        final ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
        final DefaultExecutor executor = new DefaultExecutor();
        executor.setWatchdog(watchdog);
        executor.setStreamHandler(new PumpStreamHandler(stdout, stderr, stdin));
        // Relative paths inside the script resolve against the script's own directory.
        executor.setWorkingDirectory(script.getParent().toFile());

        // This map replaces the server's environment, so the script sees only PATH.
        final Map<String, String> environment = new HashMap<>();
        environment.put(PATH, System.getenv(PATH));
        try {
            // Blocks until the script ends; any exit value other than 0 throws ExecuteException.
            final int exitValue = executor.execute(commandLine, environment);
            // Standard output is only logged, at debug level.
            LOG.debug("Script [{}] finished with exit value {}: {}", script, exitValue, stdout.toString(StandardCharsets.UTF_8));
        } catch (ExecuteException e) {
            // A timeout also ends in ExecuteException, so the watchdog tells the two cases apart.
            if (watchdog.killedProcess()) {
                throw new ScriptInvocationException("The script [" + script + "] took longer than [" + timeout + "ms] and was terminated.");
            }
            throw new ScriptInvocationException("The script [" + script + "] exited with value [" + e.getExitValue() + "]: "
                    + stderr.toString(StandardCharsets.UTF_8).trim());
        }
    }

    /** The script as a real path inside the scripts directory; anything else is a configuration error. */
    Path resolveScript(String scriptPath) throws ConfigurationException, IOException {
        // Canonical paths resolve symbolic links and "..", so the check compares real locations.
        final Path scriptsDirectory = pluginConfiguration.getScriptsDirectory().toFile().getCanonicalFile().toPath();
        // With the directory /opt/scripts, "alerts/run.sh" passes. "../run.sh" or an absolute
        // "/bin/sh" resolves outside the directory and is rejected.
        final Path script = scriptsDirectory.resolve(scriptPath).toFile().getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so /opt/scripts2 does not count as inside
        // /opt/scripts.
        if (!script.startsWith(scriptsDirectory)) {
            throw new ConfigurationException("The script [" + script + "] is not within the scripts directory [" + scriptsDirectory + "].");
        }
        if (!Files.isRegularFile(script) || !Files.isExecutable(script)) {
            throw new ConfigurationException("The script [" + scriptPath + "] is no executable file.");
        }
        return script;
    }

    /**
     * Insertion order is kept in the JSON. The definition keys appear only when the context has a
     * definition.
     */
    private Map<String, Object> notificationData(EventNotificationContext ctx, List<MessageSummary> backlog) {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("notification_id", ctx.notificationId());
        ctx.eventDefinition().ifPresent(definition -> {
            data.put("event_definition_id", definition.id());
            data.put("event_definition_title", definition.title());
            data.put("event_definition_description", definition.description());
        });
        // The event is converted to a map so templates and the JSON see its properties as plain
        // entries.
        data.put("event", objectMapper.convertValue(ctx.event(), TypeReferences.MAP_STRING_OBJECT));
        // The backlog becomes a list holding each message's field map.
        data.put("backlog", backlog.stream().map(MessageSummary::getRawMessage).map(Message::getFields).toList());
        return data;
    }

    private String toJson(Map<String, Object> data) throws ScriptInvocationException {
        try {
            return objectMapper.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            // A serialization failure is reported as a ScriptInvocationException.
            throw new ScriptInvocationException("Couldn't serialize the event: " + e.getMessage());
        }
    }
}
