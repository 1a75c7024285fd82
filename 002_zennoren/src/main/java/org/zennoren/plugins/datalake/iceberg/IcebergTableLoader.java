/*
 * Loads an Iceberg table for a given catalog table identifier.
 */
package org.zennoren.plugins.datalake.iceberg;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;

public interface IcebergTableLoader {
    Table loadTable(TableIdentifier tableIdentifier);
}
