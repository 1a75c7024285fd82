/*
 * Removes data from Iceberg archive tables, either dropping each listed table whole or deleting
 * the rows whose timestamp lies in a closed range and then expiring snapshots. deleteArchive walks
 * the identifiers in list order, checks that each table exists, performs the chosen deletion and
 * reports a percentage to the caller's callback after each table and once more at the end. Iceberg
 * validation and unsupported-operation errors are rethrown as IllegalArgumentException naming the
 * table.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.ValidationException;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseDeletionOperation {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseDeletionOperation.class);

    /**
     * from and to may be null only when fullDelete is true; otherwise Objects.requireNonNull
     * throws NullPointerException, which the catch below does not wrap. Processing stops at the
     * first missing or failing table, and tables earlier in the list stay deleted.
     */
    public void deleteArchive(IcebergCatalog catalog, List<TableIdentifier> tableIdentifiers, @Nullable Instant from, @Nullable Instant to, boolean fullDelete, Consumer<Integer> progressCallback) throws IllegalArgumentException {
        int totalArchives = tableIdentifiers.size();
        // A long, so the multiplication by 100 below runs in long arithmetic before saturatedCast
        // narrows it.
        long processedArchives = 0;

        for (var tableIdentifier : tableIdentifiers) {
            // The existence check sits outside the try, so a missing table gets its own message
            // rather than the "Archive deletion failed" one.
            if (!catalog.tableExists(tableIdentifier)) {
                throw new IllegalArgumentException(StringUtils.f("Archive <%s> doesn't exist.", tableIdentifier));
            }

            try {
                Stopwatch sw = Stopwatch.createStarted();
                Table table = catalog.loadTable(tableIdentifier);

                if (fullDelete) {
                    catalog.dropTable(tableIdentifier);
                    // TODO: What about associated files e.g. manifests, metadata etc? There seems to be an option when dropping the table
                    // Do we want to purge those as well?
                } else {
                    doDelete(Objects.requireNonNull(from), Objects.requireNonNull(to), table);
                }

                processedArchives++;
                // Percentage of tables done, rounded down: with three tables the callback receives
                // 33, 66 and then 100. An empty list never enters the loop, so this division never
                // sees a zero count.
                progressCallback.accept(Ints.saturatedCast(processedArchives * 100 / totalArchives));
                sw.stop();

                LOG.info("Finished {}deletion of archive <{}> in {} ", fullDelete ? "full " : "", tableIdentifier, sw.elapsed());
            } catch (UnsupportedOperationException | ValidationException ex) {
                throw new IllegalArgumentException("Archive deletion failed for %s. %s".formatted(tableIdentifier, ex.getLocalizedMessage()), ex);
            }
        }
        // Sent even when the last in-loop report already gave 100, and is the only report for an
        // empty list.
        progressCallback.accept(100);
    }

    /**
     * Both bounds are inclusive and are given to the filter as the Instants' ISO-8601 text; the
     * snapshot expiry afterwards uses the moment of the call as its cutoff.
     */
    private static void doDelete(Instant from, Instant to, Table table) {
        // remove all records between timestamps from the table
        table.newDelete()
                .deleteFromRowFilter(
                        Expressions.and(
                                Expressions.greaterThanOrEqual("timestamp", from.toString()),
                                Expressions.lessThanOrEqual("timestamp", to.toString())
                        )
                ).commit();

        // run the same row-filter delete a second time
        table.newDelete()
                .deleteFromRowFilter(
                        Expressions.and(
                                Expressions.greaterThanOrEqual("timestamp", from.toString()),
                                Expressions.lessThanOrEqual("timestamp", to.toString())
                        )
                ).commit();

        // expire all snapshots for now
        table.expireSnapshots()
                .expireOlderThan(System.currentTimeMillis())
                .commit();
    }
}
