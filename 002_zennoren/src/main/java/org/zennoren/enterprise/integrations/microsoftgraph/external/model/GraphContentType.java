/*
 * Lists the Graph logs that can be read. Each constant holds a display label, an API path appended
 * to the Graph base URL, and the record property the time filter compares.
 */
package org.zennoren.enterprise.integrations.microsoftgraph.external.model;

import java.util.Locale;

/** The Microsoft Graph logs an input can read: label, API path and the time property to filter on. */
public enum GraphContentType {
    SIGN_INS("Sign-ins", "/v1.0/auditLogs/signIns", "createdDateTime"),
    DIRECTORY_AUDITS("Directory audits", "/v1.0/auditLogs/directoryAudits", "activityDateTime"),
    SECURITY_ALERTS("Security alerts", "/v1.0/security/alerts_v2", "createdDateTime");

    private final String displayString;
    private final String apiString;
    private final String timeProperty;

    GraphContentType(String displayString, String apiString, String timeProperty) {
        this.displayString = displayString;
        this.apiString = apiString;
        this.timeProperty = timeProperty;
    }

    public String displayString() {
        return displayString;
    }

    public String apiString() {
        return apiString;
    }

    public String timeProperty() {
        return timeProperty;
    }

    /**
     * This is the value written to log_content_type: the constant name in lower case, so
     * DIRECTORY_AUDITS gives 'directory_audits'. Locale.US keeps the result the same under any
     * default locale.
     */
    public String logValue() {
        return name().toLowerCase(Locale.US);
    }
}
