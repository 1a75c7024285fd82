/*
 * Runs SQL against Athena through the executor and turns each page of results into DataLakeRow
 * objects keyed by column name. The callback variant does the work: for each page the executor
 * hands over, it reads the column metadata, drops the first row, converts each cell's varchar text
 * with the type mapper using that column's Athena type, and passes the page's rows to the
 * consumer. The list-returning variant simply collects every page into one list.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.athena;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.zennoren.plugins.datalake.common.timeout.QueryTimer;
import org.zennoren.plugins.datalake.common.timeout.exceptions.QueryTimeoutException;
import org.zennoren.plugins.datalake.externaldatalake.api.SqlQueryService;
import org.zennoren.plugins.datalake.externaldatalake.datasources.athena.schema.AthenaClientDataLakeTypeMapper;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.athena.model.ColumnInfo;
import software.amazon.awssdk.services.athena.model.Datum;
import software.amazon.awssdk.services.athena.model.Row;

public class AthenaAwsSdkQueryService implements SqlQueryService {
    private static final Logger LOG = LoggerFactory.getLogger(AthenaAwsSdkQueryService.class);
    private final AthenaAwsSdkSqlQueryExecutor sqlExecutor;
    private final AthenaClientDataLakeTypeMapper sqlTypeMapper;

    @Inject
    public AthenaAwsSdkQueryService(AthenaAwsSdkSqlQueryExecutor sqlExecutor, AthenaClientDataLakeTypeMapper sqlTypeMapper) {
        this.sqlExecutor = sqlExecutor;
        this.sqlTypeMapper = sqlTypeMapper;
    }

    /**
     * Accumulates every page in memory in the order the executor delivers them, so the whole
     * result must fit in memory.
     */
    @Override
    public List<DataLakeRow> query(String dataLakeId, String catalog, String sql, QueryTimer queryTimer) throws SQLException, QueryTimeoutException {
        final ArrayList<DataLakeRow> results = new ArrayList<>();
        query(dataLakeId, catalog, sql, queryTimer, results::addAll);
        return results;
    }

    @Override
    public void query(String dataLakeId, String catalog, String sql, QueryTimer queryTimer,
                      Consumer<List<DataLakeRow>> queryConsumer) throws SQLException, QueryTimeoutException {

        // The executor invokes this lambda once per fetched result page, so the consumer receives
        // one list per page rather than a single list.
        sqlExecutor.execute(dataLakeId, catalog, sql, queryTimer, rs -> {
            final List<ColumnInfo> columnInfoList = rs.resultSetMetadata().columnInfo();
            final List<Row> results = rs.rows();
            // The skip is applied to every page passed into this lambda, not only to the first.
            queryConsumer.accept(results.stream()
                    //first record is a header
                    .skip(1)
                    .map(row -> {

                        final List<Datum> allData = row.data();
                        Map<String, Object> rowProcessed = new HashMap<>();

                        // Cells are matched to columns by position: the i-th datum is stored under
                        // the i-th column's name, so columnInfoList needs at least as many entries
                        // as the row has cells; if two columns share a name, the later value
                        // overwrites the earlier in the map.
                        for (int i = 0; i < allData.size(); i++) {
                            final Datum data = allData.get(i);
                            final ColumnInfo info = columnInfoList.get(i);
                            // Only the text form of each cell is read; the mapper decides the Java
                            // type from the column's declared Athena type.
                            rowProcessed.put(info.name(), sqlTypeMapper.mapValueToJavaValue(info.type(), data.varCharValue()));
                        }
                        return rowProcessed;
                    })
                    .map(DataLakeRow::new)
                    .toList());
        });
    }
}
