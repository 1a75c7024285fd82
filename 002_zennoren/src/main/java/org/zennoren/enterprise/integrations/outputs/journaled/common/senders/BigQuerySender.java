/*
 * Turns each journaled message into one BigQuery row and streams it into a single table fixed at
 * construction. The constructor reads the dataset, table, project, credentials file and
 * excluded-field settings, and builds one client from service-account credentials. doSend flattens
 * dotted field names to underscores, drops the internal id and the excluded fields, and reformats
 * the timestamp. It then times the insert, acknowledges the event and logs per-row errors. Config
 * declares the settings the constructor reads.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.senders;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.TableId;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.GraylogMessageEvent;
import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEventAcknowledger;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutputConfigurationException;
import org.graylog2.plugin.streams.Output;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sender that inserts each message as a row into a BigQuery table.
 */
public class BigQuerySender extends AbstractOutputSender {
    private static final Logger LOG = LoggerFactory.getLogger(BigQuerySender.class);
    /**
     * The name is derived from the class, so all BigQuerySender instances get the same timer from
     * the registry.
     */
    private static final String PROCESS_TIME_METRICNAME = MetricRegistry.name(BigQuerySender.class, "processTime");
    private static final String CBQ_PROJECT_ID = "project_id";
    private static final String CBQ_DATASET_ID = "dataset_id";
    private static final String CBQ_TABLE_ID = "table_id";
    private static final String CBQ_CREDENTIALS_FILE = "credentials_file";
    private static final String CBQ_EXCLUDED_FIELDS = "excluded_fields";

    /**
     * Matching Pattern: Graylog->BigQuery DateTime Format
     */
    private static final String BIG_QUERY_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Timer processTime;
    private final List<String> excludedFields;
    private final BigQuery bigQuery;
    private final TableId tableId;

    @Inject
    public BigQuerySender(MetricRegistry metricRegistry,
                          @Assisted Configuration configuration,
                          @Assisted Output output) throws MessageOutputConfigurationException {
        super(configuration, output);
        processTime = metricRegistry.timer(PROCESS_TIME_METRICNAME);
        // The table id carries only the dataset and table; the project is set on the client
        // options in setupBigQuery.
        tableId = TableId.of(configuration.getString(CBQ_DATASET_ID), configuration.getString(CBQ_TABLE_ID));
        // setupBigQuery reads this.configuration, which super() has already assigned. A missing or
        // unreadable credentials file fails construction with MessageOutputConfigurationException.
        bigQuery = setupBigQuery(configuration.getString(CBQ_CREDENTIALS_FILE));
        // Splits on a comma followed by at most one space, so "host, level,tag" gives [host,
        // level, tag] and the empty default gives a list holding only the empty string. Names are
        // matched after dots become underscores, so list "http_status" to drop "http.status".
        excludedFields = Arrays.asList(configuration.getString(CBQ_EXCLUDED_FIELDS, "").split(", ?"));
    }

    private BigQuery setupBigQuery(String credentialsFilePath) throws MessageOutputConfigurationException {
        try (FileInputStream credentialsStream = new FileInputStream(credentialsFilePath)) {
            Credentials credentialsProvider = ServiceAccountCredentials.fromStream(credentialsStream);
            return BigQueryOptions.newBuilder()
                    .setProjectId(configuration.getString(CBQ_PROJECT_ID))
                    .setCredentials(credentialsProvider)
                    .build()
                    .getService();
        } catch (IOException e) {
            LOG.info("Could not initialize BigQuery", e);
            throw new MessageOutputConfigurationException(e.getMessage());
        }
    }

    @Override
    public void doSend(GraylogMessageEvent event, SenderEventAcknowledger acknowledger) {
        Message message = event.getMessage();
        // Because unknown values are ignored, a field with no matching column is dropped by
        // BigQuery instead of causing the row to be rejected.
        InsertAllRequest.Builder insertBuilder = InsertAllRequest.newBuilder(tableId).setIgnoreUnknownValues(true);
        Map<String, Object> fields = Maps.newHashMap();

        // If Joda cannot parse the timestamp's text, it throws IllegalArgumentException inside
        // this loop, which leaves doSend before any insert or acknowledgement.
        for (Map.Entry<String, Object> entry : message.getFields().entrySet()) {
            // Names become column names, so "source.ip" is stored as "source_ip". Keys such as
            // "a.b" and "a_b" collapse into one name.
            final String field = entry.getKey().replace('.', '_');
            Object value = entry.getValue();
            // check excluded fields
            if (field.equals("_id") || excludedFields.contains(field)) {
                continue;
            }

            // reformat timestamp
            if (field.equals("timestamp")) {
                // Parses the timestamp's text form (a DateTime prints as ISO-8601). The value is
                // rewritten with millisecond precision and no zone suffix.
                value = DateTime.parse(String.valueOf(value)).toString(BIG_QUERY_DATETIME_FORMAT);
            }

            // HashMap.put returns the previous value for the key, so a non-null result means a
            // flattened name repeated. The entry that comes later in the message's iteration order
            // is the one kept.
            if (fields.put(field, value) != null) {
                // this is bad. will supersede previous value
                LOG.error("Duplicate key {}", field);
            }
        }

        // All remaining fields form exactly one row, so each event yields one insert request.
        insertBuilder.addRow(fields);

        InsertAllRequest insertAllRequest = insertBuilder.build();

        if (LOG.isTraceEnabled()) {
            LOG.trace("Publishing to BigQuery {}", insertAllRequest.toString());
        }

        final InsertAllResponse response;

        // The timer covers only the insert call, not the row building. If insertAll throws, the
        // context still closes and the event is left unacknowledged.
        try (Timer.Context ignored = processTime.time()) {
            response = bigQuery.insertAll(insertAllRequest);
        }

        // Acknowledgement comes after the insert completes but before its errors are checked, so
        // rows that BigQuery rejected are still acknowledged and only appear in the error log.
        acknowledger.ack();

        if (response.hasErrors()) {
            for (Map.Entry<Long, List<BigQueryError>> entry : response.getInsertErrors().entrySet()) {
                // Keys are row indexes within the request; with only one row added, the index is
                // always 0.
                Long id = entry.getKey();
                for (final BigQueryError error : entry.getValue()) {
                    LOG.error("BigQuery error {}: {}", id, error.toString());
                }
            }
        }
    }

    /**
     * Does nothing; shutdown() still interrupts the handling threads before calling it.
     */
    @Override
    public void doShutdown() {
    }

    public static class Config extends AbstractOutputSender.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            // Adds the five settings the constructor reads to the base output's fields. Only the
            // excluded-fields list is optional, and it defaults to empty.
            ConfigurationRequest cr = super.getRequestedConfiguration();
            cr.addField(
                    new TextField(
                            CBQ_PROJECT_ID,
                            "Project ID",
                            "",
                            "GCP project ID",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );

            cr.addField(new TextField(
                            CBQ_DATASET_ID,
                            "Dataset",
                            "",
                            "Output BigQuery Dataset",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );
            cr.addField(
                    new TextField(
                            CBQ_TABLE_ID,
                            "Table",
                            "",
                            "Output BigQuery Table",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );

            cr.addField(
                    new TextField(
                            CBQ_EXCLUDED_FIELDS,
                            "Excluded Fields",
                            "",
                            "A comma-separated list of fields that will be used as filter which fields are sent to BigQuery",
                            ConfigurationField.Optional.OPTIONAL
                    )
            );

            cr.addField(
                    new TextField(
                            CBQ_CREDENTIALS_FILE,
                            "Credentials File Location",
                            "",
                            "Path to the Service Account credentials file",
                            ConfigurationField.Optional.NOT_OPTIONAL
                    )
            );
            return cr;
        }
    }
}
