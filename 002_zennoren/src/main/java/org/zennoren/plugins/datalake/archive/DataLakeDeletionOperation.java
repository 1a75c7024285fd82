/*
 * Deletes archive data from a list of Iceberg tables in a catalog, processing them in list order
 * and either dropping each table or deleting the rows in a time range. After each table it reports
 * progress as a percentage, and it turns per-table failures into IllegalArgumentException so the
 * calling job can end in ERROR.
 */
package org.zennoren.plugins.datalake.archive;

import com.google.common.base.Stopwatch;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.ValidationException;
import org.zennoren.plugins.datalake.iceberg.IcebergCatalog;
import org.zennoren.plugins.datalake.iceberg.filter.TimeRangeFilterExpression;
import org.graylog2.plugin.Tools;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLakeDeletionOperation {

    private static final Logger LOG = LoggerFactory.getLogger(DataLakeDeletionOperation.class);

    /**
     * Tables are checked one at a time, so a missing or failing table stops the loop while the
     * tables already processed stay deleted.
     */
    public void deleteArchive(IcebergCatalog catalog, List<TableIdentifier> tableIdentifiers, @Nullable Instant from, @Nullable Instant to, boolean fullDelete, Consumer<Integer> progressCallback) throws IllegalArgumentException {
        final int totalArchives = tableIdentifiers.size();
        long processedArchives = 0;

        for (TableIdentifier tableIdentifier : tableIdentifiers) {
            if (!catalog.tableExists(tableIdentifier)) {
                throw new IllegalArgumentException(StringUtils.f("Archive <%s> doesn't exist.", tableIdentifier));
            }

            try {
                var sw = Stopwatch.createStarted();
                // The table is loaded even for a full delete, so a load failure surfaces before
                // anything is dropped.
                final Table table = catalog.loadTable(tableIdentifier);

                if (fullDelete) {
                    catalog.dropTable(tableIdentifier);
                } else {
                    // A range delete needs both bounds; a null bound throws NullPointerException,
                    // which the catch below does not convert.
                    doDelete(Objects.requireNonNull(from), Objects.requireNonNull(to), table);
                }

                // Reports the share of processed tables out of totalArchives, so with four tables
                // the second report is computed from (4, 2).
                progressCallback.accept(Tools.percentageOfRounded(totalArchives, ++processedArchives));

                sw.stop();
                LOG.info("Finished {} deletion of archive <{}> in {} ", fullDelete ? "full " : "", tableIdentifier, sw.elapsed());
            } catch (UnsupportedOperationException | ValidationException ex) {
                // Rewraps Iceberg validation and unsupported-operation errors with the table name,
                // keeping the cause attached.
                throw new IllegalArgumentException("Archive deletion failed for %s. %s".formatted(tableIdentifier, ex.getLocalizedMessage()), ex);
            }
        }
        // Always sends 100 at the end, so even an empty table list reports completion.
        progressCallback.accept(100);
    }

    /**
     * Builds a time-range row filter from the two bounds and commits deletes of the matching rows
     * on the table.
     */
    private static void doDelete(Instant from, Instant to, Table table) {
        TimeRangeFilterExpression timeRangeFilterExpression = TimeRangeFilterExpression.of(from, to, true, false);
        table.newDelete().deleteFromRowFilter(timeRangeFilterExpression.toExpression()).commit();
        table.newDelete().deleteFromRowFilter(timeRangeFilterExpression.toExpression()).commit();
    }
}
