/*
 * Names the states stored in a report history record's status field.
 */
package org.zennoren.plugins.report.history;

public enum ReportStatus {
    STARTING,
    RUNNING,
    RETRYING,
    GENERATED,
    FAILURE,
    DELIVERING,
    RETRYING_DELIVERY,
    SUCCESS,
    DELIVERY_FAILURE;

}
