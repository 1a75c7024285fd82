/*
 * Holds a table's catalog, schema, name and columns; createFrom builds it from TableData plus the
 * catalog and schema it belongs to.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.schema;

import java.util.List;

import org.zennoren.plugins.datalake.externaldatalake.common.db.TableData;

public record Table(String catalog, String schema, String tableName, List<Column> columns) {
    /**
     * Joins the parts with dots; for example catalog "c", schema "s" and table "t" give "c.s.t".
     */
    public String getTableId() {
        return catalog + "." + schema + "." + tableName;
    }

    public static Table createFrom(String catalog, String schema, TableData tableData) {
        return new Table(catalog, schema, tableData.tableName(), tableData.columns());
    }

}
