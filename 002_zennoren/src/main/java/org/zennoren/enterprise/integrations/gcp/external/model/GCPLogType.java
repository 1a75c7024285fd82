/*
 * Lists the GCP log types, each pairing a label for display with the API string that
 * GCPClient.listAvailableTables looks for inside BigQuery table names.
 */
package org.zennoren.enterprise.integrations.gcp.external.model;

public enum GCPLogType {
    VPC_FLOW_LOGS("VPC Flow", "vpc_flows"),
    FIREWALL_LOGS("Firewall","firewall"),

    AUDIT_LOGS_ACTIVITY("Audit Activity","activity"),
    AUDIT_LOGS_DATA_ACCESS("Audit Data Access","data_access"),
    AUDIT_LOGS_SYSTEM_EVENT("Audit System Event","system_event"),
    AUDIT_LOGS_POLICY_DENIED("Audit Policy Denied","policy_denied");

    private final String displayString;
    /**
     * The match is by substring, so any table name containing "activity" counts as
     * AUDIT_LOGS_ACTIVITY.
     */
    private final String apiString;

    GCPLogType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }
}
