/*
 * Describes one page for the browser to print, through the page URL and its print options.
 * formatDate renders a date as an ISO 8601 string with milliseconds and zone offset.
 */
package org.zennoren.plugins.report.render.pdf;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public interface RemoteBrowserRendering {

    PrintOptions getPrintOptions();
    String constructUrl();

    default String formatDate(DateTime date) {
        return date.toString(ISODateTimeFormat.dateTime());
    }
    
}
