// Stand-in for the host server's tools: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Tools {
    /** The date format of the search server's message timestamps, in UTC. */
    public static final org.joda.time.format.DateTimeFormatter ES_DATE_FORMAT_FORMATTER =
            org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    private Tools() {
    }

    /** The time in the search server's message timestamp format. */
    public static String buildElasticSearchTimeFormat(DateTime timestamp) {
        return timestamp.toString(ES_DATE_FORMAT_FORMATTER);
    }

    /** The share of part in total, in percent; 0 when total is 0. */
    public static double percentageOf(long total, long part) {
        return total == 0 ? 0.0d : part * 100.0d / total;
    }

    /** percentageOf rounded to a whole percent. */
    public static int percentageOfRounded(long total, long part) {
        return (int) Math.round(percentageOf(total, part));
    }

    public static String getISO8601String(DateTime time) {
        return org.joda.time.format.ISODateTimeFormat.dateTime().print(time);
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }

    /** Logs what kills a background thread. */
    public static class LogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final org.slf4j.Logger log;

        public LogUncaughtExceptionHandler(org.slf4j.Logger log) {
            this.log = log;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            log.error("Thread {} failed by not catching exception: {}.", thread.getName(), e.getMessage(), e);
        }
    }
}
