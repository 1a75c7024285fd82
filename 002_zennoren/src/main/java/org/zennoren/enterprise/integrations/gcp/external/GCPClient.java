package org.zennoren.enterprise.integrations.gcp.external;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.enterprise.integrations.gcp.external.model.GCPLogType;
import org.zennoren.enterprise.integrations.gcp.service.BigQueryService;
import org.graylog2.plugin.InputFailureRecorder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Client for Google Cloud Platform.
 */
public class GCPClient {
    private static final Logger LOG = LoggerFactory.getLogger(GCPClient.class);

    private final GoogleCredentials googleCredentials;
    private final InputFailureRecorder inputFailureRecorder;
    private final String projectId;
    private final long pageSize;
    /**
     * Set by injection after construction, and every method below dereferences it, so it must be
     * set before any of them is called.
     */
    private BigQueryService bigQueryService;

    public GCPClient(String projectId,
                     GoogleCredentials googleCredentials,
                     InputFailureRecorder inputFailureRecorder,
                     final long pageSize) {
        this.projectId = projectId;
        this.googleCredentials = googleCredentials;
        this.inputFailureRecorder = inputFailureRecorder;
        this.pageSize = pageSize;
    }

    public GoogleCredentials getCredentials() {
        return googleCredentials;
    }

    @Inject
    public void setBigQueryService(BigQueryService bigQueryService) {
        this.bigQueryService = bigQueryService;
    }

    /**
     * Reads every page of at most pageSize tables. A null logType yields an empty list
     * but still marks the input as running.
     */
    public List<String> listAvailableTables(GCPLogType logType) {

        List<String> listTables = new ArrayList<>();

        try {
            Page<Table> tables = bigQueryService.listAvailableTables(pageSize);
            if(logType != null) {
                for (Table table : tables.iterateAll()) {
                    // Matching is by substring. For example, FIREWALL_LOGS accepts any table whose
                    // name contains "firewall".
                    if (table.getTableId() != null
                            && table.getTableId().getTable() != null
                            && table.getTableId().getTable().contains(logType.apiString())) {
                        listTables.add(table.getTableId().getTable());
                    }
                }
            }
            inputFailureRecorder.setRunning();
        }catch (Exception ex) {
            // On any exception the input is marked failing and the tables collected so far,
            // possibly a partial list, are returned.
            inputFailureRecorder.setFailing(getClass(), "Exception Occurred while listing Available Tables in BigQuery ", ex);
        }
        return listTables;
    }

    /**
     * fetches the required logs of requested GCP Log type.
     * @param logType Logtype
     * @return TableResult containing the logs
     */
    public TableResult fetchLogs(String logType, @Nullable final DateTime startTime, @Nullable final DateTime endTime) {
        // Stays null, and is returned as null, if the query is interrupted.
        TableResult queryResult = null;

        // Each row comes back as one JSON string in the column "json". Both time bounds are
        // inclusive, and a null bound leaves that side open. For example, projectId "p" and
        // logType "vpc_flows" read from p.gcpgraylogdataset.vpc_flows.
        String fetchQuery = "SELECT TO_JSON_STRING(t) AS json "+
                        " FROM "+projectId+".gcpgraylogdataset."+logType+" AS t "+
                        "where " + (startTime != null ? "timestamp >= '"+startTime.toInstant()+"'" : "true") +
                        " and " + (endTime != null ? "timestamp <= '"+endTime.toInstant()+"'" : "true") + " ;";
        try {
            queryResult = bigQueryService.fetchLogsForQuery(fetchQuery, pageSize);
        } catch (InterruptedException e) {
            LOG.error("Exception Occurred while processing BigQuery Results"+ e.getMessage());
            Thread.currentThread().interrupt();
            inputFailureRecorder.setFailing(getClass(), "Interrupted while fetching logs from BigQuery ", e);
        }

        return queryResult;
    }

    /**
     *  Deletes BigQuery tables that are older than the passed checkpoint time
     *
     * @param checkpointMap BigQuerry tables older than this time will be removed from BigQuery
     */
    public void deleteTablesBeforeCheckpoint(Map checkpointMap) {
        // Failures here are only logged. The input failure recorder is not touched, so the input's
        // status does not change.
        try {
            bigQueryService.deleteBigQueryTables(checkpointMap, pageSize);
        } catch (Exception ex) {
            LOG.error("Exception Occurred while deleting tables older than checkpoint time "+ ex.getMessage());
        }
    }
}
