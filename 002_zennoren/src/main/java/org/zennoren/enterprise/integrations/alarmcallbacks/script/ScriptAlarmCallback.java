/*
 * Runs a configured executable from the plugin's scripts directory whenever an alert fires. call
 * checks the license, sends a deprecation notice once per JVM, and canonicalises the script path,
 * rejecting it if it lies outside the canonical scripts directory. It then splits the argument
 * template and renders each token against a map built from the alert data, optionally serialises
 * the same data as JSON for STDIN, and hands everything to a ScriptExecutor from the factory.
 * initialize must run before call, checkConfiguration or getAttributes, since all of them read the
 * stored configuration. checkConfiguration repeats the path checks and adds file checks.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.floreysoft.jmte.Engine;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.exec.DefaultExecutor;
import org.zennoren.enterprise.integrations.configuration.EnterpriseIntegrationsPluginConfiguration;
import org.zennoren.enterprise.integrations.license.IntegrationsLicenseCheck;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.MessageSummary;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.alarms.AlertCondition;
import org.graylog2.plugin.alarms.callbacks.AlarmCallback;
import org.graylog2.plugin.alarms.callbacks.AlarmCallbackException;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptAlarmCallback implements AlarmCallback {
    private static final Logger LOG = LoggerFactory.getLogger(ScriptAlarmCallback.class);
    private static final String SCRIPT_ALERT_CALLBACK_NAME = "Script Alert Callback [Deprecated]";
    /**
     * Any single whitespace character, CRLF or LF separates arguments; runs of separators produce
     * empty pieces, which the splitter drops.
     */
    private static final String SPACE_LINE_BREAK_PATTERN = "\\s|\\r\\n|\\n";

    static final String CK_SCRIPT_PATH = "script_path";
    private static final String SCRIPT_PATH_DEFAULT_VALUE = "";
    private static final String SCRIPT_PATH_HUMAN_NAME = "Script Path";

    static final String CK_SCRIPT_ARGS = "script_args";
    /**
     * Each ${...} placeholder is filled from the map converted from AlarmCallbackData, so every
     * name here must match a key as the ObjectMapper produces it.
     */
    static final String SCRIPT_ARGS_DEFAULT_VALUE = "${stream_id} " +
            "${stream_name} ${stream_description} ${stream_url} " +
            "${alert_description} ${alert_triggered_at} " +
            "${condition_id} ${condition_description} ${condition_title} " +
            "${condition_type} ${condition_grace} ${condition_repeat_notifications}";
    private static final String SCRIPT_ARGS_DESCRIPTION = "The script arguments. Arguments can be space or new-line " +
            "separated. See documentation.";
    private static final String SCRIPT_ARGS_HUMAN_NAME = "Script Arguments";


    static final String CK_SCRIPT_SEND_STDIN = "script_stdin";
    static final boolean SCRIPT_SEND_STDIN_DEFAULT_VALUE = true;
    private static final String SCRIPT_SEND_STDIN_HUMAN_NAME = "Send Alert Data Through STDIN";
    private static final String SCRIPT_SEND_STDIN_DESCRIPTION = "Send a JSON object containing alert data to the " +
            "script through STDIN. See documentation for parsing information.";

    static final String CK_SCRIPT_TIMEOUT_MS = "script_timeout";
    /**
     * Milliseconds, passed unchanged to the ExecuteWatchdog that kills the script.
     */
    static final int SCRIPT_TIMEOUT_MS_DEFAULT_VALUE = 30_000;
    private static final String SCRIPT_TIMEOUT_MS_DESCRIPTION = "The script timeout in milliseconds.";
    private static final String SCRIPT_TIMEOUT_MS_HUMAN_NAME = "Script Timeout";

    /**
     * Static, so the flag is shared by every instance in the JVM and the deprecation notice goes
     * out at most once per process.
     */
    private static final AtomicBoolean DEPRECATION_NOTICE_SENT = new AtomicBoolean(false);

    private ScriptExecutor.Factory scriptExecutorFactory;
    /**
     * Null until initialize is called; call, checkConfiguration, getAttributes and the path
     * helpers all dereference it.
     */
    private Configuration configuration;
    private Engine templateEngine;
    private ObjectMapper objectMapper;
    private IntegrationsLicenseCheck licenseCheck;
    private EnterpriseIntegrationsPluginConfiguration pluginConfiguration;
    private NodeId nodeId;
    private NotificationService notificationService;

    /**
     * Injection entry point; it supplies the real executor factory and delegates to the
     * package-private constructor.
     */
    @Inject
    public ScriptAlarmCallback(Engine templateEngine,
                               ObjectMapper objectMapper,
                               IntegrationsLicenseCheck licenseCheck,
                               NodeId nodeId,
                               NotificationService notificationService,
                               EnterpriseIntegrationsPluginConfiguration pluginConfiguration) {
        this(new ScriptExecutor.FactoryImpl(),
                templateEngine,
                objectMapper,
                licenseCheck,
                nodeId,
                notificationService,
                pluginConfiguration);
    }

    /**
     * Accepts any ScriptExecutor.Factory, so script execution can be replaced without launching a
     * process.
     */
    ScriptAlarmCallback(ScriptExecutor.Factory scriptExecutorFactory,
                        Engine templateEngine,
                        ObjectMapper objectMapper,
                        IntegrationsLicenseCheck licenseCheck,
                        NodeId nodeId,
                        NotificationService notificationService,
                        EnterpriseIntegrationsPluginConfiguration pluginConfiguration) {
        this.scriptExecutorFactory = scriptExecutorFactory;
        this.templateEngine = templateEngine;
        this.objectMapper = objectMapper;
        this.licenseCheck = licenseCheck;
        this.pluginConfiguration = pluginConfiguration;
        this.nodeId = nodeId;
        this.notificationService = notificationService;
    }

    @Override
    public void call(Stream stream, AlertCondition.CheckResult checkResult) throws AlarmCallbackException {
        LOG.debug("Checking if license exists to execute script.");
        // When the license is invalid, an urgent notification is published only if none of its
        // kind is already present, and the callback then fails with an exception.
        if (!licenseCheck.isValid()) {
            final String detailMessage = "Unable to execute script. A valid enterprise license was not found. " +
                    "A valid license is required to use this feature.";
            LOG.error(detailMessage);

            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.getNodeId())
                    .addType(Notification.Type.GENERIC)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", "Script Alert Notification Failed")
                    .addDetail("description", detailMessage);
            notificationService.publishIfFirst(notification);

            throw new AlarmCallbackException(detailMessage);
        }

        // compareAndSet lets exactly one caller flip the flag, even under concurrent alerts, so
        // only that caller sends the notice.
        if (DEPRECATION_NOTICE_SENT.compareAndSet(false, true)) {
            sendDeprecationNotification();
        }

        final String scriptArgs = configuration.getString(CK_SCRIPT_ARGS, SCRIPT_ARGS_DEFAULT_VALUE);
        final boolean sendStdin = configuration.getBoolean(CK_SCRIPT_SEND_STDIN, SCRIPT_SEND_STDIN_DEFAULT_VALUE);
        final int scriptTimeout = configuration.getInt(CK_SCRIPT_TIMEOUT_MS, SCRIPT_TIMEOUT_MS_DEFAULT_VALUE);

        LOG.debug("Script Alert Notification called with args [{}] sendStandardIn [{}] timeout [{}]",
                scriptArgs,
                sendStdin,
                scriptTimeout
        );

        // The path is resolved and checked again on every call, not only in checkConfiguration,
        // because canonicalisation follows symlinks as they stand at that moment.
        Path absoluteScriptPath;
        try {
            absoluteScriptPath = buildAbsoluteScriptPath();

            final Path permittedScriptPath = buildPermittedScriptPath();

            // Unlike checkConfiguration, call does not verify existence or executability; a
            // missing or non-executable file shows up as a failed result from the executor.
            if (!isScriptLocationValid(permittedScriptPath, absoluteScriptPath)) {
                throw new AlarmCallbackException(getScriptOutsideOfPathMessage(permittedScriptPath, absoluteScriptPath));
            }
        } catch (IOException e) {
            throw new AlarmCallbackException("An error occurred when getting the absolute script path: " + e.getMessage());
        }

        LOG.debug("Splitting arguments [{}].", scriptArgs);
        // Splitting happens before template substitution. "${stream_id}\n${stream_name}  x" yields
        // three tokens, and a rendered value containing spaces stays inside its single argument.
        final List<String> args = Splitter.onPattern(SPACE_LINE_BREAK_PATTERN).trimResults().omitEmptyStrings().splitToList(scriptArgs);

        AlarmCallbackData alertData = buildAlertCallbackData(stream, checkResult);

        LOG.debug("Building model for arguments.");
        // Converting through the ObjectMapper gives the template model the same keys and shape as
        // the JSON sent on STDIN.
        Map<String, Object> model = objectMapper.convertValue(alertData, TypeReferences.MAP_STRING_OBJECT);

        final List<String> resolvedArgs = args.stream()
                .map(arg -> templateEngine.transform(arg, model))
                .collect(Collectors.toList());

        LOG.debug("Resolved arguments [{}].", String.join(", ", resolvedArgs));

        // Remains null when STDIN is disabled; the executor also skips STDIN input for null or
        // empty text.
        String jsonForStdin = null;
        if (sendStdin) {
            jsonForStdin = serializeToJSON(alertData);
        }

        LOG.debug("Preparing to execute script.");
        // A fresh DefaultExecutor is created for each call because the ScriptExecutor sets its
        // watchdog, stream handler and working directory, which must not be shared between runs.
        final ScriptExecutor scriptExecutor = this.scriptExecutorFactory.create(
                sendStdin,
                scriptTimeout,
                absoluteScriptPath.toString(),
                jsonForStdin,
                resolvedArgs,
                new DefaultExecutor()
        );

        final ScriptExecutionResult result = scriptExecutor.execute();

        if (result.success()) {
            LOG.debug("Script executed successfully. result {}", result);
            return;
        }

        // The result's string form is embedded in the message, so the exception carries whatever
        // exit value, output or message the executor recorded.
        throw new AlarmCallbackException(String.format(Locale.US, "Failed to execute script. result [%s]", result));
    }

    private String serializeToJSON(AlarmCallbackData alertData) throws AlarmCallbackException {
        LOG.debug("About to build JSON [{}]", alertData);

        String jsonForStandardIn;

        try {
            jsonForStandardIn = objectMapper.writeValueAsString(alertData);
        } catch (JsonProcessingException e) {
            throw new AlarmCallbackException("Could not serialize alert data", e);
        }

        LOG.debug("Done building JSON [{}]", jsonForStandardIn);

        return jsonForStandardIn;
    }

    /**
     * Gathers stream, alert and condition details into a single record that serves both as the
     * template model and as the STDIN JSON; the backlog size is that of the already truncated
     * list.
     */
    private AlarmCallbackData buildAlertCallbackData(Stream stream, AlertCondition.CheckResult result) {
        LOG.debug("Building AlertCallbackData.");
        final AlertCondition condition = result.getTriggeredCondition();
        final List<Map<String, Object>> messageBacklog = getMessageBacklog(result);
        final String streamUrl = buildAlertStreamDetailsURL(pluginConfiguration.getInterfaceUrl(), result, stream);

        return AlarmCallbackData
                .builder()
                .streamTitle(stream.getTitle())
                .streamId(stream.getId())
                .streamDescription(stream.getDescription())
                .streamUrl(streamUrl)
                .alertDescription(result.getResultDescription())
                .alertTriggeredAt(result.getTriggeredAt())
                .conditionId(condition.getId())
                .conditionDescription(condition.getDescription())
                .conditionTitle(condition.getTitle())
                .conditionType(condition.getType())
                .conditionGrace(condition.getGrace())
                .conditionParameters(condition.getParameters())
                .conditionRepeatNotifications(condition.shouldRepeatNotifications())
                .messageBacklog(messageBacklog)
                .messageBacklogSize(messageBacklog.size())
                .build();
    }

    /**
     * When no base URI or host is configured, this returns explanatory text instead of a URL, so
     * the stream_url argument still receives a value.
     */
    private String buildAlertStreamDetailsURL(URI baseUri, AlertCondition.CheckResult checkResult, Stream stream) {
        if (baseUri == null || Strings.isNullOrEmpty(baseUri.getHost())) {
            return "Cannot build Stream URL. Please configure 'integrations_web_interface_uri' in your server " +
                    "configuration file.";
        }

        // The window defaults to 5 minutes; a condition parameter "time" overrides it and is
        // subtracted as minutes, so a trigger at 10:30 with time 15 gives from 10:15 to 10:30.
        int time = 5;

        if (checkResult.getTriggeredCondition().getParameters().get("time") != null) {
            // The cast requires the stored parameter to be an Integer; any other type throws
            // ClassCastException here.
            time = (int) checkResult.getTriggeredCondition().getParameters().get("time");
        }

        final DateTime dateAlertEnd = checkResult.getTriggeredAt();
        final DateTime dateAlertStart = dateAlertEnd.minusMinutes(time);
        final String alertStart = Tools.getISO8601String(dateAlertStart);
        final String alertEnd = Tools.getISO8601String(dateAlertEnd);
        return baseUri + "/streams/" + stream.getId() +
                "/messages?rangetype=absolute" +
                "&from=" + alertStart +
                "&to=" + alertEnd +
                "&q=*";
    }

    /**
     * Takes the first min(condition backlog, matching count) messages and returns their field
     * maps; a backlog of 5 with 3 matches yields 3 maps, and a backlog of 0 yields an empty list.
     */
    private List<Map<String, Object>> getMessageBacklog(AlertCondition.CheckResult result) {
        LOG.debug("Building message backlog.");

        final AlertCondition alertCondition = result.getTriggeredCondition();
        final List<MessageSummary> matchingMessages = result.getMatchingMessages();

        final int effectiveBacklogSize = Math.min(alertCondition.getBacklog(), matchingMessages.size());
        if (effectiveBacklogSize == 0) {
            return Collections.emptyList();
        }

        final List<MessageSummary> backlogSummaries = matchingMessages.subList(0, effectiveBacklogSize);
        final List<Message> backlog = Lists.newArrayListWithCapacity(effectiveBacklogSize);
        for (MessageSummary messageSummary : backlogSummaries) {
            backlog.add(messageSummary.getRawMessage());
        }
        LOG.debug("Done building message backlog.");

        return backlog.stream().map(Message::getFields).collect(Collectors.toList());
    }

    @Override
    public void initialize(Configuration config) {
        // Stores the configuration that every later read of script path, arguments, STDIN flag and
        // timeout depends on.
        this.configuration = config;
    }

    @Override
    public ConfigurationRequest getRequestedConfiguration() {
        // Form fields: the path is required, the arguments are an optional textarea prefilled with
        // the placeholder set, plus the STDIN flag and a required, positive timeout.
        final ConfigurationRequest configurationRequest = new ConfigurationRequest();

        configurationRequest.addField(new TextField(
                CK_SCRIPT_PATH, SCRIPT_PATH_HUMAN_NAME, "your-script.py", this.buildPathDescription(),
                ConfigurationField.Optional.NOT_OPTIONAL));

        configurationRequest.addField(new TextField(
                CK_SCRIPT_ARGS, SCRIPT_ARGS_HUMAN_NAME, SCRIPT_ARGS_DEFAULT_VALUE, SCRIPT_ARGS_DESCRIPTION,
                ConfigurationField.Optional.OPTIONAL, TextField.Attribute.TEXTAREA));

        configurationRequest.addField(new BooleanField(
                CK_SCRIPT_SEND_STDIN, SCRIPT_SEND_STDIN_HUMAN_NAME, SCRIPT_SEND_STDIN_DEFAULT_VALUE,
                SCRIPT_SEND_STDIN_DESCRIPTION));

        configurationRequest.addField(new NumberField(
                CK_SCRIPT_TIMEOUT_MS, SCRIPT_TIMEOUT_MS_HUMAN_NAME, SCRIPT_TIMEOUT_MS_DEFAULT_VALUE,
                SCRIPT_TIMEOUT_MS_DESCRIPTION, ConfigurationField.Optional.NOT_OPTIONAL,
                NumberField.Attribute.ONLY_POSITIVE));

        return configurationRequest;
    }

    /**
     * Shows the absolute scripts directory so users know what the relative script path is resolved
     * against.
     */
    private String buildPathDescription() {
        return String.format(
                Locale.US,
                "The path to the script file within the script folder [%s]. See requirements in documentation.",
                pluginConfiguration.getScriptsDirectory().toAbsolutePath().toString()
        );
    }

    @Override
    public String getName() {
        return SCRIPT_ALERT_CALLBACK_NAME;
    }

    @Override
    public Map<String, Object> getAttributes() {
        // Exposes the raw configuration map as the callback's attributes.
        return configuration.getSource();
    }

    @Override
    public void checkConfiguration() throws ConfigurationException {
        try {
            // The same path resolution used in call, so configuration validation and execution
            // agree on which file is meant.
            Path absoluteScriptPath = buildAbsoluteScriptPath();

            final Path permittedScriptPath = buildPermittedScriptPath();

            // File checks run before the location check, so a missing file outside the directory
            // is reported as an invalid script rather than as out of place.
            validateScriptFile(absoluteScriptPath.toFile());

            if (!isScriptLocationValid(permittedScriptPath, absoluteScriptPath)) {
                throw new ConfigurationException(getScriptOutsideOfPathMessage(permittedScriptPath, absoluteScriptPath));
            }
        } catch (IOException e) {
            throw new ConfigurationException("An error occurred when getting the absolute script path: " + e.getMessage());
        }
    }

    /**
     * Canonicalising the scripts directory resolves symlinks and "..", so it is compared against
     * the canonical script path on equal terms.
     */
    private Path buildPermittedScriptPath() throws IOException {
        return pluginConfiguration.getScriptsDirectory()
                .toFile()
                .getCanonicalFile()
                .toPath();
    }

    /**
     * The configured path is joined to the absolute scripts directory and then canonicalised; with
     * directory /opt/scripts, "../bin/x" becomes /opt/bin/x, which the location check later
     * rejects.
     */
    private Path buildAbsoluteScriptPath() throws IOException {
        final String scriptPath = configuration.getString(CK_SCRIPT_PATH, SCRIPT_PATH_DEFAULT_VALUE);
        LOG.debug("Script path [{}]", scriptPath);

        final String absoluteScriptDirectory = pluginConfiguration.getScriptsDirectory().toAbsolutePath().toString();

        return Paths.get(absoluteScriptDirectory, scriptPath)
                .toFile()
                .getCanonicalFile()
                .toPath();
    }

    /**
     * The checks run in order (directory, existence, executability), and only the first failure is
     * logged, with the absolute path. The exception shows the path as configured.
     */
    void validateScriptFile(File scriptFile) throws ConfigurationException {
        final String absolutePath = scriptFile.getAbsolutePath();
        boolean validationFailed = false;

        if (scriptFile.isDirectory()) {
            LOG.error(StringUtils.f("The specified path [%s] is a folder. Please specify the " +
                    "fully-qualified path to the script file.", absolutePath));
            validationFailed = true;
        } else if (!scriptFile.exists()) {
            LOG.error(StringUtils.f("The specified script [%s] does not exist.", absolutePath));
            validationFailed = true;
        } else if (!scriptFile.canExecute()) {
            LOG.error(StringUtils.f("The specified script [%s] is not executable.", absolutePath));
            validationFailed = true;
        }

        if (validationFailed) {
            final String scriptPath = configuration.getString(CK_SCRIPT_PATH, SCRIPT_PATH_DEFAULT_VALUE);
            throw new ConfigurationException(StringUtils.f(
                    "Invalid script [%s]. Verify that the path points to an existing, " +
                            "executable file.",
                    scriptPath));
        }
    }

    /**
     * Path.startsWith compares whole name elements, so /opt/scripts2/x does not start with
     * /opt/scripts. A leftover "../" raises an IOException, which callers turn into their own
     * exception types.
     */
    boolean isScriptLocationValid(Path permittedScriptPath, Path absoluteScriptPath) throws IOException {
        if (permittedScriptPath.toString().contains("../") || absoluteScriptPath.toString().contains("../")) {
            throw new IOException("The indicated script path contains relative paths. All relative paths should be " +
                    "resolved by this point.");
        }
        return absoluteScriptPath.startsWith(permittedScriptPath);
    }

    /**
     * Builds the message used by both call and checkConfiguration when a script lies outside the
     * directory; it names the resolved script path and the permitted directory.
     */
    private String getScriptOutsideOfPathMessage(Path permittedScriptPath, Path absoluteScriptPath) {
        return String.format(Locale.US,
                "The specified script [%s] is not within the scripts directory [%s]." +
                        "Please move the script and try again.",
                absoluteScriptPath,
                permittedScriptPath);
    }

    /**
     * Published only if no such notification is already present; call invokes this at most once
     * per JVM, guarded by the static flag.
     */
    private void sendDeprecationNotification() {
        final Notification notification = notificationService.buildNow()
                .addNode(nodeId.getNodeId())
                .addType(Notification.Type.GENERIC)
                .addSeverity(Notification.Severity.URGENT)
                .addDetail("title",
                        "Legacy Script Alert Callback Deprecation Warning")
                .addDetail("description",
                        "As of version 4.0, the Legacy Script Alert Callback feature has been replaced " +
                                "with a new Script Notification feature.  " +
                                "All Legacy Alarm Callbacks will be removed in version 4.1, thus it is strongly " +
                                "recommended that you migrate from using Legacy Script Alert Callback to Script " +
                                "Notification as soon as possible.");
        notificationService.publishIfFirst(notification);
    }
}
