/*
 * Pairs a column name with its type, both kept as strings.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.schema;

public record Column(String column, String type) {
}
