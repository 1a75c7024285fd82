/*
 * Polls BigQuery for GCP log rows and feeds each row's json column to the input. Each poll builds
 * a client and its BigQuery service, then copies every log type's stored time into a fresh
 * builder. For each selected type it reads that type's tables from the stored time, or one polling
 * interval back, up to one shared now, sets the time to now and passes the partial checkpoint to
 * saveCheckpoint. Afterwards, read tables may be deleted.
 */
package org.zennoren.enterprise.integrations.gcp;

import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.TableResult;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.zennoren.enterprise.integrations.common.PollingTransport;
import org.zennoren.enterprise.integrations.gcp.external.GCPClient;
import org.zennoren.enterprise.integrations.gcp.external.GCPClientFactory;
import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;

/**
 * Reads each selected GCP log type from its BigQuery tables, from the time stored for it up to now,
 * and stores now as that type's new time. Tables already read can be deleted afterwards.
 */
public class GCPTransport extends PollingTransport<GCPCheckPoints> {
    /**
     * Keys under which the settings are saved and read back; renaming one stops poll from finding
     * values saved under the old key.
     */
    public static final String CK_PROJECT_ID = "project_id";
    public static final String CK_CLIENT_ID = "client_id";
    public static final String CK_SERVICE_ACCOUNT_KEY = "service_account_key";
    public static final String CK_KEY_PATH = "key_path";
    public static final String CK_LOG_TYPES = "log_types";
    public static final String CK_PAGE_SIZE = "page_size";
    public static final String CK_DELETE_READ_TABLES = "delete_read_tables";

    private final GCPClientFactory clientFactory;
    private final BigQueryService.BigQueryServiceFactory bigQueryServiceFactory;

    @Inject
    public GCPTransport(@Assisted Configuration configuration,
                        @Named("GCP Executor") ScheduledExecutorService executor,
                        InputStatusService inputStatusService,
                        GCPClientFactory clientFactory,
                        BigQueryService.BigQueryServiceFactory bigQueryServiceFactory) {
        super(configuration, executor, inputStatusService, GCPCheckPoints.class);
        this.clientFactory = clientFactory;
        this.bigQueryServiceFactory = bigQueryServiceFactory;
    }

    @Override
    protected GCPCheckPoints initialCheckpoint() {
        return GCPCheckPoints.builder().build();
    }

    @Override
    protected GCPCheckPoints poll(MessageInput input, GCPCheckPoints checkpoint) throws Exception {
        // A client is built on each poll. The service account key is read as an encrypted value,
        // the input's failure recorder is passed along, and the page size falls back to 1000, the
        // settings form's default.
        final GCPClient client = clientFactory.getClient(configuration.getString(CK_PROJECT_ID), configuration.getString(CK_CLIENT_ID),
                configuration.getString(CK_KEY_PATH), configuration.getEncryptedValue(CK_SERVICE_ACCOUNT_KEY),
                input.getFailureRecorder(), configuration.getInt(CK_PAGE_SIZE, 1000));
        // The BigQuery service is made from the client's own credentials, so it can only be
        // attached once the client exists, and it is attached before any table is listed.
        client.setBigQueryService(bigQueryServiceFactory.create(client.getCredentials(), configuration.getString(CK_PROJECT_ID)));
        // now is read once: it ends every read window of this poll and becomes each read type's
        // new time. Example: with a 10-minute interval and now at 08:30, a type without a stored
        // time reads rows from 08:20 to 08:30.
        final DateTime now = Tools.nowUTC();
        final DateTime firstStart = now.minusMinutes(configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL_MINUTES));
        final GCPCheckPoints.Builder next = GCPCheckPoints.builder();
        // Copying all types keeps the times of types not selected in this poll.
        for (GCPLogType type : GCPLogType.values()) {
            setTime(next, type, timeOf(checkpoint, type));
        }
        final Map<String, DateTime> readUpTo = new HashMap<>();
        for (GCPLogType type : selected(CK_LOG_TYPES, GCPLogType.values(), GCPLogType::apiString)) {
            final DateTime last = timeOf(checkpoint, type);
            for (String table : client.listAvailableTables(type)) {
                final TableResult result = client.fetchLogs(table, last == null ? firstStart : last, now);
                // A null result skips only this table; the type's time still moves to now once all
                // of its tables are done.
                if (result == null) {
                    continue;
                }
                for (FieldValueList row : result.iterateAll()) {
                    // Only the json column of each row is forwarded, as UTF-8 bytes. iterateAll
                    // walks every page of the result, not just the first page.
                    input.processRawMessage(new RawMessage(row.get("json").getStringValue().getBytes(StandardCharsets.UTF_8)));
                }
            }
            setTime(next, type, now);
            // The checkpoint is handed over after each type. If a later type throws, the types
            // already done have reached saveCheckpoint with their new times, while types not yet
            // read keep their old times.
            saveCheckpoint(input, next.build());
            readUpTo.put(type.apiString(), now);
        }
        // Deletion runs after every selected type was read, and only when the setting is on and at
        // least one type was read. Every value in readUpTo is the same now, keyed by API string.
        if (configuration.getBoolean(CK_DELETE_READ_TABLES) && !readUpTo.isEmpty()) {
            client.deleteTablesBeforeCheckpoint(readUpTo);
        }
        return next.build();
    }

    static DateTime timeOf(GCPCheckPoints checkpoints, GCPLogType type) {
        // This is a switch expression, so a new GCPLogType fails to compile here until it gets a
        // case; setTime would silently skip the new type.
        return switch (type) {
            case VPC_FLOW_LOGS -> checkpoints.vpcTime();
            case FIREWALL_LOGS -> checkpoints.firewallTime();
            case AUDIT_LOGS_ACTIVITY -> checkpoints.auditActivityTime();
            case AUDIT_LOGS_DATA_ACCESS -> checkpoints.auditAccessTime();
            case AUDIT_LOGS_SYSTEM_EVENT -> checkpoints.auditSystemEventTime();
            case AUDIT_LOGS_POLICY_DENIED -> checkpoints.auditPolicyDeniedTime();
        };
    }

    private static void setTime(GCPCheckPoints.Builder builder, GCPLogType type, DateTime time) {
        switch (type) {
            case VPC_FLOW_LOGS -> builder.vpcTime(time);
            case FIREWALL_LOGS -> builder.firewallTime(time);
            case AUDIT_LOGS_ACTIVITY -> builder.auditActivityTime(time);
            case AUDIT_LOGS_DATA_ACCESS -> builder.auditAccessTime(time);
            case AUDIT_LOGS_SYSTEM_EVENT -> builder.auditSystemEventTime(time);
            case AUDIT_LOGS_POLICY_DENIED -> builder.auditPolicyDeniedTime(time);
        }
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<GCPTransport> {
        @Override
        GCPTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config implements Transport.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // The 1000 page-size default matches poll's fallback. The key field is marked
            // sensitive and is read in poll with getEncryptedValue, and both the key and the path
            // go to getClient.
            return pollingRequest(
                    new TextField(CK_PROJECT_ID, "Project ID", "", "The GCP project that holds the log dataset."),
                    new TextField(CK_CLIENT_ID, "Client ID", "", "Client ID of the service account.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_SERVICE_ACCOUNT_KEY, "Service account key", "", "Base64 of the service account key JSON.", ConfigurationField.Optional.OPTIONAL, TextField.Attribute.IS_SENSITIVE),
                    new TextField(CK_KEY_PATH, "Key file path (deprecated)", "", "Path to the service account key file.", ConfigurationField.Optional.OPTIONAL),
                    new TextField(CK_LOG_TYPES, "Log types", "", "Comma-separated log types, e.g. vpc_flows,firewall."),
                    new NumberField(CK_PAGE_SIZE, "Page size", 1000, "Tables and rows read per request.", ConfigurationField.Optional.OPTIONAL),
                    new BooleanField(CK_DELETE_READ_TABLES, "Delete read tables", false, "Delete BigQuery tables older than a day before the checkpoint."));
        }
    }
}
