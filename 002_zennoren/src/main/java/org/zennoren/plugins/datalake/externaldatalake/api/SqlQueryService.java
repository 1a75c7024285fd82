/*
 * Declares two ways to run a SQL query against a data lake catalog under a QueryTimer. One returns
 * every row in a single list; the other hands rows to a consumer as lists.
 */
package org.zennoren.plugins.datalake.externaldatalake.api;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;

public interface SqlQueryService {
    List<DataLakeRow> query(String dataLakeId, String catalog, String query, QueryTimer queryTimer)
            throws SQLException, QueryTimeoutException;

    /**
     * ExternalDataLakeRetrievalOperation uses this form, so rows can be indexed as each list
     * arrives.
     */
    void query(String dataLakeId,
               String catalog,
               String query,
               QueryTimer queryTimer,
               Consumer<List<DataLakeRow>> resultConsumer) throws SQLException, QueryTimeoutException;
}
