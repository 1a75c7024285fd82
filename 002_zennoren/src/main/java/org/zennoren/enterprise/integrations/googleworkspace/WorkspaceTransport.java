/*
 * Polls Google Workspace activity per log type and keeps one resume time per type in
 * WorkspaceCheckpoints. Each poll gets a client from the account, admin user, key path, encrypted
 * key and client ID. It copies every stored time into a new builder. Then, for each type returned
 * by selected, it reads from that type's time, or from one polling interval back when there is
 * none, up to now. Each activity's JSON is emitted, that type's time is set to now, and the
 * partial checkpoint is saved. timeOf and setTime map each log type to its checkpoint property.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClient;
import org.zennoren.enterprise.integrations.googleworkspace.external.WorkspaceClientFactory;
import org.zennoren.enterprise.integrations.googleworkspace.external.model.WorkspaceLogType;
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
public class WorkspaceTransport extends PollingTransport<WorkspaceCheckpoints> {
    public static final String CK_ACCOUNT_ID = "account_id";
    public static final String CK_ACCOUNT_USER = "account_user";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_KEY_PATH = "key_path";
    public static final String CK_SERVICE_ACCOUNT_KEY = "service_account_key";
    public static final String CK_LOG_TYPES = "log_types";

    private final WorkspaceClientFactory clientFactory;

    @Inject
    public WorkspaceTransport(@Assisted Configuration configuration,
                 @Named("Workspace Executor") ScheduledExecutorService executor,
                 InputStatusService inputStatusService,
                 WorkspaceClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, WorkspaceCheckpoints.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected WorkspaceCheckpoints initialCheckpoint() {
        // Every per-type time starts null, so each type's first read begins one polling interval
        // before now.
        return WorkspaceCheckpoints.builder().build();
    }

    @Override
    protected WorkspaceCheckpoints poll(MessageInput input, WorkspaceCheckpoints checkpoint) throws Exception {
        // The factory takes account ID, admin user, key path, encrypted key, then client ID, in
        // that order.
        final WorkspaceClient client = clientFactory.getClient(configuration.getString(CK_ACCOUNT_ID), configuration.getString(CK_ACCOUNT_USER),
                configuration.getString(CK_KEY_PATH), configuration.getEncryptedValue(CK_SERVICE_ACCOUNT_KEY), configuration.getString(CK_CLIENT_ID));
        // One now closes every type's window and becomes the new time of every type read in this
        // poll.
        final DateTime now = Tools.nowUTC();
        // Used only for types with no stored time. Example: a 10 minute interval and a poll at
        // 08:00 give 07:50.
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final WorkspaceCheckpoints.Builder next = WorkspaceCheckpoints.builder();
        // Copies all stored times first so that types not selected in this poll keep them. Without
        // this, the fresh builder would leave those types null, and a later selection would
        // restart them at firstStart.
        for (WorkspaceLogType type : WorkspaceLogType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        // Types come from selected, given the log-types key, all enum values and apiString as each
        // type's name.
        for (WorkspaceLogType type : selected(CK_LOG_TYPES, WorkspaceLogType.values(), WorkspaceLogType::apiString)) {
            final DateTime last = timeOf(checkpoint, type);
            final DateTime start = last == null ? firstStart : last;
            // All of one type's activities are emitted before its time moves. A fetch that throws
            // leaves this type and the later ones at their copied times.
            for (com.fasterxml.jackson.databind.JsonNode log : client.fetchLogs(type, start, now)) {
                emit(input, log.toString());
            }
            // Example: login stored at 07:00 and a poll at 08:00 read from 07:00 to 08:00 and
            // store 08:00, where the next poll starts.
            setTime(next, type, now);
            // Saved after each type, so the times reached so far are handed on before the next
            // type's fetch, which may throw.
            saveCheckpoint(input, next.build());
        }
        // Holds now for every selected type and the copied times for the rest.
        return next.build();
    }

    /**
     * The switch expression has no default, so a constant added to WorkspaceLogType fails to
     * compile until it is mapped here.
     */
    static DateTime timeOf(WorkspaceCheckpoints c, WorkspaceLogType type) {
        return switch (type) {
            case DRIVE_ACTIVITY_LOGS -> c.driveTime();
            case ADMIN_ACTIVITY_LOGS -> c.adminTime();
            case LOGIN_ACTIVITY_LOGS -> c.loginTime();
            case AUTHORIZATION_TOKEN_LOGS -> c.tokenTime();
            case MESSAGE_TRACKING_LOGS -> c.messageTrackingTime();
            case CALENDAR_ACTIVITY_LOGS -> c.calendarTime();
        };
    }

    /**
     * Unlike timeOf's expression, this switch statement is not checked for exhaustiveness. A new
     * type left out here would get no time in any new checkpoint.
     */
    private static void setTime(WorkspaceCheckpoints.Builder b, WorkspaceLogType type, DateTime time) {
        switch (type) {
            case DRIVE_ACTIVITY_LOGS -> b.driveTime(time);
            case ADMIN_ACTIVITY_LOGS -> b.adminTime(time);
            case LOGIN_ACTIVITY_LOGS -> b.loginTime(time);
            case AUTHORIZATION_TOKEN_LOGS -> b.tokenTime(time);
            case MESSAGE_TRACKING_LOGS -> b.messageTrackingTime(time);
            case CALENDAR_ACTIVITY_LOGS -> b.calendarTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<WorkspaceTransport> {
        @Override
        WorkspaceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Client ID is required here. The P12 key is marked as a password and read by poll as
            // an encrypted value.
            return pollingRequest(
                    new TextField(CK_ACCOUNT_ID, "Service account ID", "", "Email of the service account."),
                    new TextField(CK_ACCOUNT_USER, "Admin user", "", "The admin the service account acts for."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "Client ID of the service account."),
                    new TextField(CK_KEY_PATH, "P12 key path (deprecated)", "", "Path to the P12 key file.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_SERVICE_ACCOUNT_KEY, "P12 key", "", "Base64 of the P12 key.", ConfigurationField.Optional.OPTIONAL, TextField.Attribute.IS_PASSWORD),

                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types to read."));
        }
    }
}
