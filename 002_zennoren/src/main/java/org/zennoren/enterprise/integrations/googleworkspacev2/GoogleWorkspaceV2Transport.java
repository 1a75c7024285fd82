/*
 * Polls the Admin SDK Reports API per activity application and keeps one resume time per
 * application in GoogleWorkspaceV2Checkpoints. Each poll builds delegated credentials and a new
 * client, then copies every stored time into a fresh builder. For each type returned by selected,
 * it reads from that type's time, or one polling interval back, up to now. It emits each
 * activity's JSON, sets the type's time to now and saves the partial checkpoint. timeOf and
 * setTime are the only mapping between log types and checkpoint properties.
 */
package org.zennoren.enterprise.integrations.googleworkspacev2;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import com.google.auth.oauth2.GoogleCredentials;

import org.zennoren.enterprise.integrations.google.common.GoogleCredentialsFactory;
import org.zennoren.enterprise.integrations.googleworkspacev2.external.GoogleWorkspaceV2Client;
import org.zennoren.enterprise.integrations.googleworkspacev2.external.model.GoogleWorkspaceV2LogType;
import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.joda.time.DateTime;

/**
 * Reads each selected Workspace application's activities from the time stored for it up to now, and stores now as its new time.
 */
public class GoogleWorkspaceV2Transport extends PollingTransport<GoogleWorkspaceV2Checkpoints> {
    public static final String CK_SERVICE_ACCOUNT_KEY = "service_account_key";
    public static final String CK_ADMIN_USER = "admin_user";
    public static final String CK_ROOT_URL = "api_root_url";
    public static final String CK_LOG_TYPES = "log_types";

    /**
     * Read-only audit reports scope; the credentials are limited to it before delegation.
     */
    static final List<String> REPORTS_SCOPE = List.of("https://www.googleapis.com/auth/admin.reports.audit.readonly");
    private final GoogleCredentialsFactory credentialsFactory;

    @Inject
    public GoogleWorkspaceV2Transport(@Assisted Configuration configuration,
                 @Named("GoogleWorkspaceV2 Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 GoogleCredentialsFactory credentialsFactory) {
        super(configuration, executor, inputStatusService, GoogleWorkspaceV2Checkpoints.class);
        this.credentialsFactory = credentialsFactory;
    }

    @Override
    protected GoogleWorkspaceV2Checkpoints initialCheckpoint() {
        return GoogleWorkspaceV2Checkpoints.builder().build();
    }

    @Override
    protected GoogleWorkspaceV2Checkpoints poll(MessageInput input, GoogleWorkspaceV2Checkpoints checkpoint) throws Exception {
        // Built on every poll from the encrypted key alone, since the path argument is null. The
        // credentials are scoped to REPORTS_SCOPE and then delegated to the configured admin user,
        // so the reports are read on that user's behalf.
        final GoogleCredentials credentials = credentialsFactory.forPathOrKey(null, configuration.getEncryptedValue(CK_SERVICE_ACCOUNT_KEY))
                .createScoped(REPORTS_SCOPE).createDelegated(configuration.getString(CK_ADMIN_USER));
        // A new client per poll, given the configured root URL as stored; the field is optional.
        final GoogleWorkspaceV2Client client = new GoogleWorkspaceV2Client(credentials, configuration.getString(CK_ROOT_URL));
        final DateTime now = Tools.nowUTC();
        // Only for types with no stored time. Example: a 15 minute interval and a poll at 09:00
        // give 08:45.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final GoogleWorkspaceV2Checkpoints.Builder next = GoogleWorkspaceV2Checkpoints.builder();
        // Copies every stored time so unselected types keep theirs; the fresh builder would
        // otherwise leave them null.
        for (GoogleWorkspaceV2LogType type : GoogleWorkspaceV2LogType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Types come from selected, given the log-types key, all enum constants and apiString as
        // each one's name.
        for (GoogleWorkspaceV2LogType type : selected(CK_LOG_TYPES, GoogleWorkspaceV2LogType.values(), GoogleWorkspaceV2LogType::apiString)) {
            final DateTime last = timeOf(checkpoint, type);
            // Example: with drive stored at 08:00, a poll at 09:00 reads 08:00 to 09:00, while a
            // chat type never read before starts at firstStart.
            final DateTime start = last == null ? firstStart : last;
            for (com.fasterxml.jackson.databind.JsonNode log : client.fetchLogs(type, start, now)) {
                emit(input, log.toString());
            }
            // Moved only after all of this type's activities were emitted. A fetch that throws
            // leaves this type and the later ones at their old times in next.
            setTime(next, type, now);
            // The partial checkpoint goes to saveCheckpoint after each type, so progress made
            // before a later failing fetch is handed on.
            saveCheckpoint(input, next.build());
        }
        // Holds now for every selected type and the copied times for all others.
        return next.build();
    }

    /**
     * The switch expression must cover every constant, so adding a log type fails to compile until
     * it is mapped here to a checkpoint property.
     */
    static DateTime timeOf(GoogleWorkspaceV2Checkpoints c, GoogleWorkspaceV2LogType type) {
        return switch (type) {
            case DRIVE -> c.driveTime();
            case ADMIN -> c.adminTime();
            case LOGIN -> c.loginTime();
            case TOKEN -> c.tokenTime();
            case CHAT -> c.chatTime();
            case DEVICE -> c.deviceTime();
            case CALENDAR -> c.calendarTime();
            case CHROME -> c.chromeTime();
            case CLASSROOM -> c.classroomTime();
            case SAML -> c.samlTime();
            case USER_ACCOUNTS -> c.userAccountsTime();
            case VOICE -> c.voiceTime();
            case GPLUS -> c.gplusTime();
            case GMAIL -> c.gmailTime();
            case MEET -> c.meetTime();
            case GROUPS -> c.groupsTime();
        };
    }

    /**
     * The compiler does not check this switch statement for exhaustiveness. A type mapped in
     * timeOf but not here would lose its time in every new checkpoint.
     */
    private static void setTime(GoogleWorkspaceV2Checkpoints.Builder b, GoogleWorkspaceV2LogType type, DateTime time) {
        switch (type) {
            case DRIVE -> b.driveTime(time);
            case ADMIN -> b.adminTime(time);
            case LOGIN -> b.loginTime(time);
            case TOKEN -> b.tokenTime(time);
            case CHAT -> b.chatTime(time);
            case DEVICE -> b.deviceTime(time);
            case CALENDAR -> b.calendarTime(time);
            case CHROME -> b.chromeTime(time);
            case CLASSROOM -> b.classroomTime(time);
            case SAML -> b.samlTime(time);
            case USER_ACCOUNTS -> b.userAccountsTime(time);
            case VOICE -> b.voiceTime(time);
            case GPLUS -> b.gplusTime(time);
            case GMAIL -> b.gmailTime(time);
            case MEET -> b.meetTime(time);
            case GROUPS -> b.groupsTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GoogleWorkspaceV2Transport> {
        @Override
        GoogleWorkspaceV2Transport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The key is the only field marked NOT_OPTIONAL. It is flagged as a password and read
            // back by poll as an encrypted value. The root URL is optional and goes to the client
            // unchanged.
            return pollingRequest(
                    new TextField(CK_SERVICE_ACCOUNT_KEY, "Service account key", "", "Base64 of the service account key JSON.", ConfigurationField.Optional.NOT_OPTIONAL, TextField.Attribute.IS_PASSWORD),
                    new TextField(CK_ADMIN_USER, "Admin user", "", "The admin the service account acts for."),
                    new TextField(CK_ROOT_URL, "API root URL", "", "Reports API root URL; Google's when empty.", ConfigurationField.Optional.OPTIONAL),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
