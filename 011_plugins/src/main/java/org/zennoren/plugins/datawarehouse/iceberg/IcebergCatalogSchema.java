/*
 * Fixes the layout shared by all stream tables: one namespace, a three-column schema and a rule
 * that names each table after its stream id.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Schema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.types.Types;

public class IcebergCatalogSchema {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_RAW = "raw";

    /**
     * A two-level namespace, so every stream table sits under data-warehouse, streams.
     */
    public static Namespace STREAMS_NAMESPACE = Namespace.of("data-warehouse", "streams");

    /**
     * The field ids 1 to 3 belong to Iceberg's schema; the timestamp is stored with zone, and only
     * id may be null.
     */
    public static Schema SCHEMA = new Schema(
            // the id comes from Graylog, this is not the field id used by the Iceberg schema itself
            Types.NestedField.optional(1, COLUMN_ID, Types.StringType.get()),
            Types.NestedField.required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
            Types.NestedField.required(3, COLUMN_RAW, Types.BinaryType.get())
    );

    /**
     * The stream id becomes the table name, so each stream gets its own table.
     */
    public static TableIdentifier streamsTableIdentifier(final String streamId) {
        return TableIdentifier.of(STREAMS_NAMESPACE, streamId);
    }

    private IcebergCatalogSchema() {}

}
