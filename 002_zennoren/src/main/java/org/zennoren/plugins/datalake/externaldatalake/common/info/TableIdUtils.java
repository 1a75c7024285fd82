/*
 * Splits dotted table identifiers into parts.
 */
package org.zennoren.plugins.datalake.externaldatalake.common.info;

public class TableIdUtils {

    /**
     * split takes a regex, so the dot is escaped to match a literal dot.
     */
    private static final String DELIMETER = "\\.";

    public static String[] splitToParts(String tableId) {
        return tableId.split(DELIMETER);
    }

    public static String getCatalogNameFrom(String tableId) {
        // A table id with no dot returns the whole string.
        return tableId.split(DELIMETER)[0];
    }

}
