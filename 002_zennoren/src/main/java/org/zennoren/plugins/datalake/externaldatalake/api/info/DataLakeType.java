/*
 * Tells whether a data lake is internal or external.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

public enum DataLakeType {
    INTERNAL,
    EXTERNAL;
}
