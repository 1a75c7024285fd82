/*
 * Immutable record pairing an Iceberg table identifier with its namespace metadata and its
 * statistics, which may be null.
 */
package org.zennoren.plugins.datalake;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datalake.archive.TableStatistics;
import org.zennoren.plugins.datalake.iceberg.NamespaceMetadata;

public record TableInfo(TableIdentifier tableIdentifier,
                        NamespaceMetadata namespaceMetadata,
                        @Nullable TableStatistics tableStatistics) {
}
