/*
 * Contract for resolving an Iceberg table from its catalog identifier.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;

public interface IcebergTableLoader {
    Table loadTable(TableIdentifier tableIdentifier);
}
