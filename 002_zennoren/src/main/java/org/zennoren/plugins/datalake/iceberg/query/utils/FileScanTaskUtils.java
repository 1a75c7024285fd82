/*
 * Supplies sort orders for Iceberg file scan tasks, by the Integer in the first partition field,
 * and for rows, by their "timestamp" value and then their "id" value.
 */
package org.zennoren.plugins.datalake.iceberg.query.utils;

import java.time.OffsetDateTime;
import java.util.Comparator;

import org.apache.iceberg.FileScanTask;
import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;

public class FileScanTaskUtils {
    private int getHour(FileScanTask fileScanTask) {
        return fileScanTask.partition().get(0, Integer.class);
    }

    public Comparator<FileScanTask> getFileScanTaskComparator() {
        return Comparator.comparing(this::getHour);
    }

    /**
     * The casts require "timestamp" to be an OffsetDateTime and "id" a String in each row's
     * message map; other types throw ClassCastException when compared.
     */
    public Comparator<DataLakeRow> getRowComparator() {
        // orders rows by timestamp, then by id
        return Comparator
                .comparing((DataLakeRow row) -> (OffsetDateTime) row.dataLakeMessage().get("timestamp"))
                .thenComparing(row -> (String) row.dataLakeMessage().get("id"));
    }
}
