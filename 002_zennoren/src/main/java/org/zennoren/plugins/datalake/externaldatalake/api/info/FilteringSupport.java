/*
 * Lists the kinds of filtering support a field can have, including in-memory and none.
 */
package org.zennoren.plugins.datalake.externaldatalake.api.info;

public enum FilteringSupport {
    DB,
    IN_MEMORY,
    NONE
}
