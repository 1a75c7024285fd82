/*
 * Wraps a BigQueryService to read Gmail log tables from one project's dataset and turn each row
 * into a Jackson JsonNode. provideBigQueryService, or setBigQueryServiceForTesting, must run
 * first, because bigQueryService stays null until then. After that, callers list the table names,
 * fetch rows from one table within an optional time window, and delete tables older than a
 * checkpoint. fetchLogs and appendToList share listLogs. fetchLogs creates the list and each
 * parsed row is appended to it, so neither is safe to call from two threads at once.
 */
package org.zennoren.enterprise.integrations.gmail.external;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.gmail.service.BigQueryService;
import org.graylog2.plugin.InputFailureRecorder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.DATASET_NAME;
import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.DEFAULT_TABLE;

public class GmailClient {
    private static final Logger LOG = LoggerFactory.getLogger(GmailClient.class);
    private GoogleCredentials googleCredentials;
    /**
     * Holds the rows of the most recent fetchLogs call; the same list object is returned to that
     * caller.
     */
    private List<JsonNode> listLogs;
    private ObjectMapper objectMapper;
    private final InputFailureRecorder inputFailureRecorder;
    /**
     * Null until provideBigQueryService or setBigQueryServiceForTesting assigns it.
     */
    private BigQueryService bigQueryService;
    private String projectId;
    /**
     * Rebuilt by every listAvailableTables call; the list returned by the previous call is not
     * changed.
     */
    private List<String> listTables;
    /**
     * May be null, which leaves BigQueryService on the library's default endpoint.
     */
    private String bigQueryHost;

    public GmailClient(String projectId, GoogleCredentials googleCredentials, ObjectMapper objectMapper, InputFailureRecorder inputFailureRecorder,
                       @Nullable String bigQueryHost) {
        this.bigQueryHost = bigQueryHost;
        this.projectId = projectId;
        this.googleCredentials = googleCredentials;
        this.objectMapper = objectMapper;
        this.inputFailureRecorder = inputFailureRecorder;

    }

    public GoogleCredentials getCredentials() {
        return googleCredentials;
    }

    /**
     * Creates a service from the constructor's credentials, project and host, then builds its
     * BigQuery client; any failure propagates to the caller.
     */
    public void provideBigQueryService() throws Exception {
        bigQueryService = new BigQueryService(googleCredentials, projectId, bigQueryHost);
        bigQueryService.createBigQueryService();
    }

    /**
     * iterateAll pulls every page, not just the first PAGE_SIZE names. On any exception the input
     * is marked failing, and the names gathered so far are still returned, so the result may be
     * partial or empty.
     */
    public List<String> listAvailableTables() {
        listTables = new ArrayList<>();
        try {
            Page<Table> tables = bigQueryService.listAvailableTables();
            for (Table table : tables.iterateAll()) {
                listTables.add(table.getTableId().getTable());
            }
            // Removes only an entry exactly equal to DEFAULT_TABLE; names that merely start with
            // it stay in the list.
            listTables.remove(DEFAULT_TABLE);
            inputFailureRecorder.setRunning();
        } catch (Exception ex) {
            inputFailureRecorder.setFailing(getClass(), "Exception Occurred while listing Available Tables in BigQuery", ex);
        }
        return listTables;
    }

    /**
     * Selects each row as one JSON string whose event_info.timestamp_usec lies within the given
     * bounds, inclusive. Millis become micros by multiplying by 1000, e.g. 1,700 ms gives 1,700,000. Each
     * call replaces listLogs with a new list.
     */
    public List<JsonNode> fetchLogs(String tableName, @Nullable DateTime startTime, @Nullable DateTime endTime) {
        listLogs = new ArrayList<>();
        StringBuffer fetchQuery = new StringBuffer();
        // With both bounds null the clause reads "where TRUE and TRUE", so every row of the table
        // is selected.
        fetchQuery.append("SELECT TO_JSON_STRING(t) AS json ")
                .append(" FROM ").append(projectId).append(".").append(DATASET_NAME).append(".")
                .append(tableName).append(" AS t where ")
                .append(startTime != null ? "event_info.timestamp_usec >= " + startTime.getMillis() * 1000 : "TRUE")
                .append(" and ")
                .append(endTime != null ? "event_info.timestamp_usec <= " + endTime.getMillis() * 1000 : "TRUE")
                .append(";");
        try {
            // Only the first page of results comes back here; the loop below walks the rest.
            TableResult queryResult = bigQueryService.fetchLogsForQuery(fetchQuery.toString());
            queryResult.getValues().forEach(row -> row.forEach(val -> {
                try {
                    appendToList(val.getStringValue());
                } catch (Exception e1) {
                    LOG.error("Exception Occurred while iterating the results fetched from BigQuery" + e1.getMessage());
                }
            }));

            while (queryResult.hasNextPage()) {
                queryResult = queryResult.getNextPage();
                queryResult.getValues().forEach(row -> row.forEach(val -> {
                    try {
                        appendToList(val.getStringValue());
                    } catch (IOException e1) {
                        LOG.error("Exception Occurred while iterating the results fetched from BigQuery" + e1.getMessage());
                    }
                }));
            }
        } catch (InterruptedException e) {
            // An interruption stops paging, and the rows collected up to that point are returned.
            LOG.error("Exception Occurred while processing BigQuery Results" + e.getMessage());
        }
        return listLogs;
    }

    /**
     * Requires listLogs to have been created by fetchLogs, otherwise the add fails; malformed JSON
     * throws IOException before anything is added.
     */
    public void appendToList(String fetchedLogs) throws IOException {
        JsonNode jsonNode = objectMapper.readTree(fetchedLogs);
        listLogs.add(jsonNode);
    }

    /**
     * The map must hold a DateTime under GMAIL_LOGS, as BigQueryService reads it; failures are
     * logged here and never reach the caller.
     */
    public void deleteTablesBeforeCheckpoint(Map checkpointMap) {
        try {
            bigQueryService.deleteBigQueryTables(checkpointMap);
        } catch (Exception ex) {
            LOG.error("Exception Occurred while deleting tables older than checkpoint time " + ex.getMessage());
        }
    }

    @VisibleForTesting
    public void setBigQueryServiceForTesting(BigQueryService mockBigQueryService) throws Exception {
        this.bigQueryService = mockBigQueryService;
        this.bigQueryService.createBigQueryService();
    }

}
