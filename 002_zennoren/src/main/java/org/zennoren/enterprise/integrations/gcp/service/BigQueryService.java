package org.zennoren.enterprise.integrations.gcp.service;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableResult;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import jakarta.inject.Named;

import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BigQuery access of a GCP input: the tables of the GCP log dataset, queries on them and the
 * removal of tables already read. The client is built on first use.
 */
public class BigQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(BigQueryService.class);
    public static final String DATASET_NAME = "gcpgraylogdataset";
    /** The setting that points the inputs at another BigQuery host; Google's by default. */
    public static final String HOST_SETTING = "google_bigquery_url";

    private final GoogleCredentials credentials;
    private final String projectId;
    private String host;
    private BigQuery bigQuery;

    @AssistedInject
    public BigQueryService(@Assisted GoogleCredentials credentials, @Assisted String projectId) {
        this.credentials = credentials;
        this.projectId = projectId;
    }

    @com.google.inject.Inject(optional = true)
    void setHost(@Named(HOST_SETTING) String host) {
        this.host = host == null || host.isBlank() ? null : host.trim();
    }

    private synchronized BigQuery bigQuery() {
        if (bigQuery == null) {
            final BigQueryOptions.Builder options = BigQueryOptions.newBuilder().setProjectId(projectId).setCredentials(credentials);
            bigQuery = (host == null ? options : options.setHost(host)).build().getService();
        }
        return bigQuery;
    }

    public Page<Table> listAvailableTables(long pageSize) throws BigQueryException {
        return bigQuery().listTables(DATASET_NAME, BigQuery.TableListOption.pageSize(pageSize));
    }

    public TableResult fetchLogsForQuery(String fetchQuery, long pageSize) throws InterruptedException, BigQueryException {
        return bigQuery().query(QueryJobConfiguration.newBuilder(fetchQuery).setMaxResults(pageSize).build());
    }

    /**
     * Deletes the tables whose name contains a key of the map and that were created more than a day
     * before that key's checkpoint time (a DateTime), so tables already read do not pile up.
     */
    public void deleteBigQueryTables(Map checkpointTableDeleteMap, long pageSize) {
        final Page<Table> tables = listAvailableTables(pageSize);
        if (tables == null) {
            return;
        }
        for (Table table : tables.iterateAll()) {
            if (table.getTableId() == null || table.getCreationTime() == null) {
                continue;
            }
            for (Object entry : checkpointTableDeleteMap.entrySet()) {
                final Map.Entry<?, ?> checkpoint = (Map.Entry<?, ?>) entry;
                if (checkpoint.getValue() instanceof DateTime time
                        && table.getTableId().getTable().contains(String.valueOf(checkpoint.getKey()))
                        && time.minusDays(1).isAfter(table.getCreationTime())) {
                    LOG.debug("Deleting BigQuery table {} read before {}", table.getTableId().getTable(), time);
                    bigQuery().delete(table.getTableId());
                    break;
                }
            }
        }
    }

    public interface BigQueryServiceFactory {
        BigQueryService create(GoogleCredentials credentials, String projectId);
    }
}
