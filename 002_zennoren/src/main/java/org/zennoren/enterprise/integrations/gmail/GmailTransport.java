/*
 * Polls the Gmail log rows kept in BigQuery. Each poll gets a client from the configured
 * credentials and reads every listed table between a start time and now. It feeds each row to the
 * input as UTF-8 JSON and returns a checkpoint holding now. The checkpoint's gmailTime is the only
 * value carried from one poll to the next. Read tables are deleted only when the delete flag is
 * set, and only after all tables were read.
 */
package org.zennoren.enterprise.integrations.gmail;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.enterprise.integrations.gmail.external.GmailClient;
import org.zennoren.enterprise.integrations.gmail.external.GmailClientFactory;
import org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Reads the Gmail log rows of every table of the Gmail dataset from the stored time up to now, and
 * stores now. Tables read more than a day before can be deleted afterwards.
 */
public class GmailTransport extends PollingTransport<GmailCheckpoint> {
    public static final String CK_PROJECT_ID = "project_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_KEY_PATH = "key_path";
    public static final String CK_SERVICE_ACCOUNT_KEY = "service_account_key";
    public static final String CK_DELETE_READ_TABLES = "delete_read_tables";

    private final GmailClientFactory clientFactory;

    @Inject
    public GmailTransport(@Assisted Configuration configuration,
                          @Named("Gmail Executor") ScheduledExecutorService executor,
                          InputStatusService inputStatusService,
                          GmailClientFactory clientFactory) {
        super(configuration, executor, inputStatusService, GmailCheckpoint.class);
        this.clientFactory = clientFactory;
    }

    @Override
    protected GmailCheckpoint initialCheckpoint() {
        // Empty checkpoint with a null gmailTime, so the first poll starts one polling interval
        // before now.
        return GmailCheckpoint.builder().build();
    }

    @Override
    protected GmailCheckpoint poll(MessageInput input, GmailCheckpoint checkpoint) throws Exception {
        // A client is requested on every poll. The key is read as an encrypted value and the other
        // three settings as plain strings; the input's failure recorder is passed along with them.
        final GmailClient client = clientFactory.getClient(configuration.getString(CK_PROJECT_ID), configuration.getString(CK_CLIENT_ID),
                configuration.getString(CK_KEY_PATH), configuration.getEncryptedValue(CK_SERVICE_ACCOUNT_KEY), input.getFailureRecorder());
        client.provideBigQueryService();
        // One now is the upper bound for every table, the deletion cutoff and the new checkpoint,
        // so the next poll starts where this one ended.
        final DateTime now = Tools.nowUTC();
        // Example: with no stored time and a 5 minute interval, a poll at 12:00 reads from 11:55.
        // Later polls read from the stored time, however old it is.
        final DateTime start = checkpoint.gmailTime() != null ? checkpoint.gmailTime()
                : now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        // Every listed table is read with the same window. If any fetch throws, poll exits here
        // and this call returns no new checkpoint.
        for (String table : client.listAvailableTables()) {
            for (JsonNode log : client.fetchLogs(table, start, now)) {
                // Each row becomes one raw message holding its JSON text as UTF-8 bytes.
                input.processRawMessage(new RawMessage(log.toString().getBytes(StandardCharsets.UTF_8)));
            }
        }
        // Reached only after every table was read, so this poll deletes nothing before its rows
        // were handed to the input.
        if (configuration.getBoolean(CK_DELETE_READ_TABLES)) {
            client.deleteTablesBeforeCheckpoint(Map.of(GmailProperty.GMAIL_LOGS, now));
        }
        // A fresh builder is used, so gmailTime is the only value set in the returned checkpoint.
        return GmailCheckpoint.builder().gmailTime(now).build();
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GmailTransport> {
        @Override
        GmailTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Client ID, key path and key are marked optional. The key is also marked sensitive,
            // which matches poll reading it through getEncryptedValue.
            return pollingRequest(
                    new TextField(CK_PROJECT_ID, "Project ID", "", "The GCP project of the Gmail BigQuery export."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "Client ID of the service account.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_KEY_PATH, "Key file path (deprecated)", "", "Path to the service account key file.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_SERVICE_ACCOUNT_KEY, "Service account key", "", "Base64 of the service account key JSON.", ConfigurationField.Optional.OPTIONAL, TextField.Attribute.IS_SENSITIVE),
                    new BooleanField(CK_DELETE_READ_TABLES, "Delete read tables", false, "Delete daily tables older than a day before the checkpoint."));
        }
    }
}
