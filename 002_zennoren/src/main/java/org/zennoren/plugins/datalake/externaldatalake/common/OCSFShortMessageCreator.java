/*
 * Builds a one-line, space-separated summary of a data lake row. The line holds the local time,
 * the data lake title, the table identifier, and then five OCSF fields read from the row's message
 * map.
 */
package org.zennoren.plugins.datalake.externaldatalake.common;

import org.zennoren.plugins.datalake.iceberg.query.DataLakeRow;
import org.joda.time.DateTime;

import static org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants.ACTIVITY_ID_FIELD;
import static org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants.CATEGORY_UID_FIELD;
import static org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants.CLASS_UID_FIELD;
import static org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants.SEVERITY_ID_FIELD;
import static org.zennoren.plugins.datalake.externaldatalake.common.config.OCSFSchemaConstants.TYPE_UID_FIELD;

public class OCSFShortMessageCreator {

    private final String dataLakeTitle;
    private final String tableIdentifier;

    public OCSFShortMessageCreator(String dataLakeTitle, String tableIdentifier) {
        this.dataLakeTitle = dataLakeTitle;
        this.tableIdentifier = tableIdentifier;
    }

    /**
     * The field order is fixed. For example, a row with only activity_id 1 yields the time, title,
     * table, then "1 N/A N/A N/A N/A".
     */
    public String createShortMessage(final DataLakeRow dataLakeRow, DateTime localTime) {
        return String.join(" ",
                localTime.toString(),
                dataLakeTitle,
                tableIdentifier,
                getFieldFromRecord(dataLakeRow, ACTIVITY_ID_FIELD),
                getFieldFromRecord(dataLakeRow, CATEGORY_UID_FIELD),
                getFieldFromRecord(dataLakeRow, CLASS_UID_FIELD),
                getFieldFromRecord(dataLakeRow, SEVERITY_ID_FIELD),
                getFieldFromRecord(dataLakeRow, TYPE_UID_FIELD)
        );
    }

    private String getFieldFromRecord(final DataLakeRow record, final String fieldName) {
        // A missing key falls back to "N/A". A present value is rendered through toString, so
        // numbers appear as their digits.
        return record.dataLakeMessage().getOrDefault(fieldName, "N/A").toString();
    }
}
