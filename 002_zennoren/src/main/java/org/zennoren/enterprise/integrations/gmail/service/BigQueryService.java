/*
 * Thin wrapper around the Google BigQuery client for one project. createBigQueryService, or
 * setBigquery in tests, must run before any other method, since bigQuery is null until then. It
 * lists tables in DATASET_NAME in pages of PAGE_SIZE, runs arbitrary query strings, and deletes
 * tables created too long before a checkpoint.
 */
package org.zennoren.enterprise.integrations.gmail.service;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.DATASET_NAME;
import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.DEFAULT_TABLE;
import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.GMAIL_LOGS;
import static org.zennoren.enterprise.integrations.gmail.external.model.GmailProperty.PAGE_SIZE;

public class BigQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(BigQueryService.class);
    private BigQuery bigQuery;
    private String projectId;
    private GoogleCredentials credentials;
    private String host;

    public BigQueryService(GoogleCredentials credentials, String projectId, String host) {
        this.credentials = credentials;
        this.projectId = projectId;
        this.host = host;
    }

    public void createBigQueryService() throws Exception {
        final BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setProjectId(projectId).setCredentials(credentials);
        // A null host keeps the library's default endpoint; otherwise requests go to the given
        // host.
        this.bigQuery = (host == null ? options : options.setHost(host)).build().getService();
    }

    public Page<Table> listAvailableTables() throws BigQueryException {
        // The page size limits each request only; callers that use iterateAll still receive every
        // table.
        return bigQuery.listTables(DATASET_NAME, BigQuery.TableListOption.pageSize(PAGE_SIZE));

    }

    public TableResult fetchLogsForQuery(String fetchQuery) throws InterruptedException, BigQueryException {
        // The query call runs the job and waits for its result, so it blocks and can throw
        // InterruptedException.
        return bigQuery.query(QueryJobConfiguration.newBuilder(fetchQuery).build());
    }

    /**
     * Example: with a checkpoint of 10 June 12:00, the cutoff is 9 June 12:00, so a table created
     * at 11:00 that day is deleted and one created at 13:00 is kept. Any exception ends the loop
     * and is logged, and deletions already made stay done. If the map has no GMAIL_LOGS entry, the
     * first comparison throws.
     */
    public void deleteBigQueryTables(Map checkpointTableDeleteMap) {
        try {
            Page<Table> tableList = bigQuery.listTables(DATASET_NAME, BigQuery.TableListOption.pageSize(PAGE_SIZE));
            if (tableList != null) {
                for (Table table : tableList.iterateAll()) {
                    if (table.getTableId() != null) {
                        // The table named exactly DEFAULT_TABLE is never deleted, whatever its
                        // creation time.
                        if (!table.getTableId().getTable().equals(DEFAULT_TABLE)) {
                            // delete table which is  one day more older than the current checkpoint time
                            if (((DateTime) checkpointTableDeleteMap.get(GMAIL_LOGS)).minusDays(1).isAfter(table.getCreationTime())) {
                                bigQuery.delete(table.getTableId());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Exception Occurred while deleting tables older than checkpoint time" + ex.getMessage());
        }
    }

    @VisibleForTesting
    public void setBigquery(BigQuery bigQuery) {
        this.bigQuery = bigQuery;
    }

}
