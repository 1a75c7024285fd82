/*
 * Immutable snapshot of the Iceberg data lake settings, covering the storage type, whether it is
 * enabled, the location, the backend id, the Parquet sizes and extra Iceberg properties. It also
 * supplies a disabled default and maps backend type strings onto the storage enum.
 */
package org.zennoren.plugins.datalake.iceberg;

import java.util.Map;

public record DataLakeIcebergSettings(DataLakeIcebergSettings.Type type, boolean enabled, String dataLakeLocation, String backendId,
                                      long parquetRowGroupSize, long parquetPageSize,
                                      Map<String, String> icebergProperties) {
    /**
     * The disabled fallback, with type UNKNOWN, null location and backend id, zero Parquet sizes
     * and an empty property map.
     */
    public static DataLakeIcebergSettings empty() {
        return new DataLakeIcebergSettings(Type.UNKNOWN, false, null, null, 0, 0, Map.of());
    }

    public enum Type {
        FS,
        S3,
        GCS,
        AZURE,
        UNKNOWN;

        /**
         * Unrecognised strings map to UNKNOWN instead of throwing, but a null string makes the
         * switch throw NullPointerException.
         */
        public static Type fromString(String string) {
            return switch (string) {
                case "fs-1" -> FS;
                case "s3-1" -> S3;
                case "gcs-1" -> GCS;
                case "abs-1" -> AZURE;
                default -> DataLakeIcebergSettings.Type.UNKNOWN;
            };
        }
    }
}
