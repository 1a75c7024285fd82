/*
 * Lists three fixed storage type constants, ordered as declared.
 */
package org.zennoren.plugins.datalake;

public enum DataLakeStorageType {
    ICEBERG,
    TRINO,
    ATHENA
}
