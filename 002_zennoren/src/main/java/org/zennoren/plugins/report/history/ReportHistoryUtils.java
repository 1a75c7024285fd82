/*
 * Supplies the current time in UTC for stamping report history records.
 */
package org.zennoren.plugins.report.history;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

public class ReportHistoryUtils {

    public static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }
}
