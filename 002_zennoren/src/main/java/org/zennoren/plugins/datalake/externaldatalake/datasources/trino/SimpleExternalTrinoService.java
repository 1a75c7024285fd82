/*
 * Runs a caller-supplied SQL string against the Trino connection for a data lake id and turns
 * every result row into a DataLakeRow. Each call opens its own connection and closes it once the
 * rows are read. The consumer overload reuses the list-returning overload and hands over its whole
 * result in one call.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.trino.connection.TrinoConnectionProvider;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

@Deprecated
public class SimpleExternalTrinoService implements SqlQueryService {

    private final TrinoConnectionProvider trinoConnectionProvider;

    @Inject
    public SimpleExternalTrinoService(TrinoConnectionProvider trinoConnectionProvider) {
        this.trinoConnectionProvider = trinoConnectionProvider;
    }

    @Override
    public List<DataLakeRow> query(String dataLakeId, String catalog, String sql, QueryTimer queryTimer) throws SQLException, QueryTimeoutException {
        // The connection provider throws SQLException for any id other than the hardcoded Trino
        // one, so other lakes fail here before any SQL runs.
        try (Connection connection = trinoConnectionProvider.getConnection(dataLakeId)) {
            DSLContext create = DSL.using(connection, SQLDialect.TRINO);
            // The whole result is read into memory: each record becomes a column-name-to-value
            // map, and that map is wrapped in a DataLakeRow.
            return create.fetch(sql).intoMaps().stream().map(DataLakeRow::new).toList();
        }
    }

    @Override
    public void query(String dataLakeId, String catalog, String sql, QueryTimer queryTimer, Consumer<List<DataLakeRow>> queryConsumer) throws SQLException, QueryTimeoutException {
        // The consumer gets one list holding every row. If the query throws, the consumer is never
        // called.
        queryConsumer.accept(query(dataLakeId, catalog, sql, queryTimer));
    }
}
