/*
 * Lists the two SIEM feeds, each with a label for display and a path that SophosClient appends to
 * the tenant's data region.
 */
package org.zennoren.enterprise.integrations.sophos.external.model;

/** The Sophos Central SIEM feeds: label and path under the tenant's data region. */
public enum SophosContentType {
    EVENTS("Events", "siem/v1/events"),
    ALERTS("Alerts", "siem/v1/alerts");

    private final String displayString;
    private final String apiString;

    SophosContentType(String displayString, String apiString) {
        this.displayString = displayString;
        this.apiString = apiString;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

    public String logValue() {
        // Lowercased with a fixed locale so the value is the same on every server, e.g. EVENTS
        // gives events.
        return name().toLowerCase(java.util.Locale.US);
    }
}
