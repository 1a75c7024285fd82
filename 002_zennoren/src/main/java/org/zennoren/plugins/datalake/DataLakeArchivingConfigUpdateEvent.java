/*
 * An event value carrying the IDs of the Data Lake archiving configurations it refers to.
 */
package org.zennoren.plugins.datalake;

import java.util.Set;

public record DataLakeArchivingConfigUpdateEvent(Set<String> configIds) {
}
