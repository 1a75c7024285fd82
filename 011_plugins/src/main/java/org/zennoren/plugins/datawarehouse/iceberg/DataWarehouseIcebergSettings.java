/*
 * Holds the resolved Iceberg data-warehouse configuration: the storage kind, whether it is
 * enabled, the warehouse location, the backend id and the catalog properties.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Map;

public record DataWarehouseIcebergSettings(Type type, boolean enabled, String warehouseLocation, String backendId, Map<String, String> icebergProperties) {
    /**
     * Used whenever no backend is active; enabled is false and the property map is empty.
     */
    public static DataWarehouseIcebergSettings empty() {
        return new DataWarehouseIcebergSettings(Type.UNKNOWN, false, null, null, Map.of());
    }

    public enum Type {
        FS,
        S3,
        UNKNOWN;

        public static Type fromString(String string) {
            // A null string throws NullPointerException from the switch; any other unmatched value
            // becomes UNKNOWN.
            return switch (string) {
                case "fs-1" -> FS;
                case "s3-1" -> S3;
                default -> UNKNOWN;
            };
        }
    }
}
