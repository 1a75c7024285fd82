/*
 * Names the fields of an F5 log record: log type, timestamp, log level, host, service and event.
 */
package org.zennoren.enterprise.integrations.f5networks.external.model;

public class F5Schema {
    public static final String LOG_TYPE = "logType";
    public static final String TIMESTAMP = "timestamp";
    public static final String LOG_LEVEL = "logLevel";
    public static final String HOST = "host";
    public static final String SERVICE = "service";
    public static final String EVENT = "event";
}
