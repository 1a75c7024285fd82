/*
 * Fixed values for the single Trino data lake: its id, which the connection provider accepts, its
 * display title and its retrieval stream title.
 */
package org.zennoren.plugins.datalake.externaldatalake.datasources.trino.config;

public interface HardcodedTrinoConstants {
    String HARDCODED_TRINO_DATA_LAKE_ID = "__hardcoded_trino__";
    String HARDCODED_TRINO_DATA_LAKE_TITLE = "AWS Security Data Lake";
    String HARDCODED_TRINO_DATA_LAKE_RETRIEVAL_STREAM = "Trino Retrieval Stream";
}
